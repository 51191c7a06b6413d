/*
 * Returns a one-entry map that pairs the key false with the given id, after running a fixed series
 * of operations on a local Stack whose only outside effect is one info log line. needJumpTasks
 * puts its entry first, then calls testmMthod, then returns the map. testmMthod keeps no state
 * between calls, because each call builds a new Stack. In that method, every guarded block checks
 * isEmpty, pushes A, B and C, then peeks, pops and peeks again, so the stack grows by two per
 * block and ends at 700 elements, alternating A and B from the bottom.
 */
package kd.opmc.pbs.business.domain.pot.nouse;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Has no instance state, because both methods and the logger are static.
 */
public class PotNoUseUtilFour {
    /**
     * Shared by all calls of testmMthod, which writes one info line through it per call.
     */
    private static final Log LOGGER = LogFactory.getLog(PotNoUseUtilFour.class);

    /**
     * Returns a new map whose only entry maps false to id, after testmMthod has finished; true is
     * never put, so get(true) on the result returns null.
     */
    public static Map<Boolean, Long> needJumpTasks(final Long id) {
        // A new HashMap is made on each call, so every caller gets its own mutable map.
        final Map<Boolean, Long> result = new HashMap<>();
        // The key false is autoboxed to Boolean.FALSE; a null id is stored as a null value, which
        // HashMap allows, and containsKey(false) is still true in that case.
        result.put(false, id);
        // Runs after the entry is put and before the return; it takes no input and does not touch
        // the map, and its only outside effect is one log line.
        testmMthod();
        return result;
    }

    /**
     * Builds a local stack with a first push, peek and pop section followed by 349 guarded blocks,
     * each adding a net two elements, and logs one info line after the block guarded by empty15;
     * it returns nothing.
     */
    public static void testmMthod() {
        // java.util.Stack extends Vector, so each push, peek and pop is synchronized; the stack is
        // local, so no other call or thread can see it.
        final Stack<String> stack = new Stack<>();

        // 定义三个元素
        final String a = "A";
        // The same three String references are pushed in every block, so the stack holds repeated
        // references to these objects rather than new strings.
        final String b = "B";
        final String c = "C";
        // A blank final local, declared here and assigned once after the first pop, which Java
        // permits as long as it is assigned before use.
        final boolean empty1;

        // 向栈中添加元素
        stack.push(a);
        // After A, B and C are pushed, the stack holds 3 elements with C on top.
        stack.push(b);
        stack.push(c);

        // 获取栈顶元素（但不删除）
        String t;
        // peek returns C and leaves the size at 3; it would throw EmptyStackException on an empty
        // stack, but three pushes come before it.
        t = stack.peek();

        // 删除栈顶元素
        t = stack.pop();

        // 再次获取栈顶元素
        t = stack.peek();

        // After the single pop the stack holds A then B, size 2, so this is false; the block below
        // raises the size to 4.
        empty1 = stack.isEmpty();

        // Each guarded block pushes before it peeks or pops, so the stack always has at least
        // three elements at a peek or pop and EmptyStackException is not raised.
        if (!empty1) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t2;
            // C is on top after the pushes, so peek returns C, pop removes that C, and the next
            // peek returns B; the size goes from 5 to 4.
            t2 = stack.peek();

            // 删除栈顶元素
            t2 = stack.pop();

            // 再次获取栈顶元素
            t2 = stack.peek();
        }

        // With 4 elements the guard passes; peek and pop give C, the last peek gives B, and 6
        // remain.
        final boolean empty3 = stack.isEmpty();
        if (!empty3) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t6;
            t6 = stack.peek();

            // 删除栈顶元素
            t6 = stack.pop();

            // 再次获取栈顶元素
            t6 = stack.peek();
        }

        // Stack holds 6 elements here, so isEmpty is false; three pushes and one pop leave 8.
        final boolean empty4 = stack.isEmpty();
        if (!empty4) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t8;
            t8 = stack.peek();

            // 删除栈顶元素
            t8 = stack.pop();

            // 再次获取栈顶元素
            t8 = stack.peek();
        }

        // Enters with 8 elements, 4 A and 4 B alternating, B on top; leaves 10, B still on top.
        final boolean empty5 = stack.isEmpty();
        if (!empty5) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t10;
            t10 = stack.peek();

            // 删除栈顶元素
            t10 = stack.pop();

            // 再次获取栈顶元素
            t10 = stack.peek();
        }

        // Size is 10 at this check, so the branch runs and the size ends at 12.
        final boolean empty6 = stack.isEmpty();
        if (!empty6) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t12;
            t12 = stack.peek();

            // 删除栈顶元素
            t12 = stack.pop();

            // 再次获取栈顶元素
            t12 = stack.peek();
        }

        // With 12 elements the guard passes; peek and pop give C, the last peek gives B, and 14
        // remain.
        final boolean empty7 = stack.isEmpty();
        if (!empty7) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t14;
            t14 = stack.peek();

            // 删除栈顶元素
            t14 = stack.pop();

            // 再次获取栈顶元素
            t14 = stack.peek();
        }

        // Stack holds 14 elements here, so isEmpty is false; three pushes and one pop leave 16.
        final boolean empty8 = stack.isEmpty();
        if (!empty8) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t16;
            t16 = stack.peek();

            // 删除栈顶元素
            t16 = stack.pop();

            // 再次获取栈顶元素
            t16 = stack.peek();
        }

        // Enters with 16 elements, 8 A and 8 B alternating, B on top; leaves 18, B still on top.
        final boolean empty9 = stack.isEmpty();
        if (!empty9) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t18;
            t18 = stack.peek();

            // 删除栈顶元素
            t18 = stack.pop();

            // 再次获取栈顶元素
            t18 = stack.peek();
        }

        // Size is 18 at this check, so the branch runs and the size ends at 20.
        final boolean empty10 = stack.isEmpty();
        if (!empty10) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t20;
            t20 = stack.peek();

            // 删除栈顶元素
            t20 = stack.pop();

            // 再次获取栈顶元素
            t20 = stack.peek();
        }

        // With 20 elements the guard passes; peek and pop give C, the last peek gives B, and 22
        // remain.
        final boolean empty11 = stack.isEmpty();
        if (!empty11) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t22;
            t22 = stack.peek();

            // 删除栈顶元素
            t22 = stack.pop();

            // 再次获取栈顶元素
            t22 = stack.peek();
        }

        // Stack holds 22 elements here, so isEmpty is false; three pushes and one pop leave 24.
        final boolean empty12 = stack.isEmpty();
        if (!empty12) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t24;
            t24 = stack.peek();

            // 删除栈顶元素
            t24 = stack.pop();

            // 再次获取栈顶元素
            t24 = stack.peek();
        }

        // Enters with 24 elements, 12 A and 12 B alternating, B on top; leaves 26, B still on top.
        final boolean empty13 = stack.isEmpty();
        if (!empty13) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t26;
            t26 = stack.peek();

            // 删除栈顶元素
            t26 = stack.pop();

            // 再次获取栈顶元素
            t26 = stack.peek();
        }

        // Size is 26 at this check, so the branch runs and the size ends at 28.
        final boolean empty14 = stack.isEmpty();
        if (!empty14) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t28;
            t28 = stack.peek();

            // 删除栈顶元素
            t28 = stack.pop();

            // 再次获取栈顶元素
            t28 = stack.peek();
        }

        // With 28 elements the guard passes; peek and pop give C, the last peek gives B, and 30
        // remain.
        final boolean empty15 = stack.isEmpty();
        if (!empty15) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t30;
            t30 = stack.peek();

            // 删除栈顶元素
            t30 = stack.pop();

            // 再次获取栈顶元素
            t30 = stack.peek();
        }

        // Runs once per call, between the blocks guarded by empty15 and empty16, when the stack
        // holds 30 elements; the message is a fixed string.
        LOGGER.info("PotNoUseUtilFour - testmMthod");

        // Stack holds 30 elements here, so isEmpty is false; three pushes and one pop leave 32.
        final boolean empty16 = stack.isEmpty();
        if (!empty16) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t32;
            t32 = stack.peek();

            // 删除栈顶元素
            t32 = stack.pop();

            // 再次获取栈顶元素
            t32 = stack.peek();
        }

        // Enters with 32 elements, 16 A and 16 B alternating, B on top; leaves 34, B still on top.
        final boolean empty17 = stack.isEmpty();
        if (!empty17) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t34;
            t34 = stack.peek();

            // 删除栈顶元素
            t34 = stack.pop();

            // 再次获取栈顶元素
            t34 = stack.peek();
        }

        // Size is 34 at this check, so the branch runs and the size ends at 36.
        final boolean empty18 = stack.isEmpty();
        if (!empty18) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t36;
            t36 = stack.peek();

            // 删除栈顶元素
            t36 = stack.pop();

            // 再次获取栈顶元素
            t36 = stack.peek();
        }

        // With 36 elements the guard passes; peek and pop give C, the last peek gives B, and 38
        // remain.
        final boolean empty19 = stack.isEmpty();
        if (!empty19) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t38;
            t38 = stack.peek();

            // 删除栈顶元素
            t38 = stack.pop();

            // 再次获取栈顶元素
            t38 = stack.peek();
        }

        // Stack holds 38 elements here, so isEmpty is false; three pushes and one pop leave 40.
        final boolean empty20 = stack.isEmpty();
        if (!empty20) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t40;
            t40 = stack.peek();

            // 删除栈顶元素
            t40 = stack.pop();

            // 再次获取栈顶元素
            t40 = stack.peek();
        }

        // Enters with 40 elements, 20 A and 20 B alternating, B on top; leaves 42, B still on top.
        final boolean empty21 = stack.isEmpty();
        if (!empty21) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t42;
            t42 = stack.peek();

            // 删除栈顶元素
            t42 = stack.pop();

            // 再次获取栈顶元素
            t42 = stack.peek();
        }

        // Size is 42 at this check, so the branch runs and the size ends at 44.
        final boolean empty22 = stack.isEmpty();
        if (!empty22) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t44;
            t44 = stack.peek();

            // 删除栈顶元素
            t44 = stack.pop();

            // 再次获取栈顶元素
            t44 = stack.peek();
        }

        // With 44 elements the guard passes; peek and pop give C, the last peek gives B, and 46
        // remain.
        final boolean empty23 = stack.isEmpty();
        if (!empty23) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t46;
            t46 = stack.peek();

            // 删除栈顶元素
            t46 = stack.pop();

            // 再次获取栈顶元素
            t46 = stack.peek();
        }

        // Stack holds 46 elements here, so isEmpty is false; three pushes and one pop leave 48.
        final boolean empty24 = stack.isEmpty();
        if (!empty24) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t48;
            t48 = stack.peek();

            // 删除栈顶元素
            t48 = stack.pop();

            // 再次获取栈顶元素
            t48 = stack.peek();
        }

        // Enters with 48 elements, 24 A and 24 B alternating, B on top; leaves 50, B still on top.
        final boolean empty25 = stack.isEmpty();
        if (!empty25) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t50;
            t50 = stack.peek();

            // 删除栈顶元素
            t50 = stack.pop();

            // 再次获取栈顶元素
            t50 = stack.peek();
        }

        // Size is 50 at this check, so the branch runs and the size ends at 52.
        final boolean empty26 = stack.isEmpty();
        if (!empty26) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t52;
            t52 = stack.peek();

            // 删除栈顶元素
            t52 = stack.pop();

            // 再次获取栈顶元素
            t52 = stack.peek();
        }

        // With 52 elements the guard passes; peek and pop give C, the last peek gives B, and 54
        // remain.
        final boolean empty27 = stack.isEmpty();
        if (!empty27) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t54;
            t54 = stack.peek();

            // 删除栈顶元素
            t54 = stack.pop();

            // 再次获取栈顶元素
            t54 = stack.peek();
        }

        // Stack holds 54 elements here, so isEmpty is false; three pushes and one pop leave 56.
        final boolean empty28 = stack.isEmpty();
        if (!empty28) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t56;
            t56 = stack.peek();

            // 删除栈顶元素
            t56 = stack.pop();

            // 再次获取栈顶元素
            t56 = stack.peek();
        }

        // Enters with 56 elements, 28 A and 28 B alternating, B on top; leaves 58, B still on top.
        final boolean empty29 = stack.isEmpty();
        if (!empty29) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t58;
            t58 = stack.peek();

            // 删除栈顶元素
            t58 = stack.pop();

            // 再次获取栈顶元素
            t58 = stack.peek();
        }

        // Size is 58 at this check, so the branch runs and the size ends at 60.
        final boolean empty30 = stack.isEmpty();
        if (!empty30) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t60;
            t60 = stack.peek();

            // 删除栈顶元素
            t60 = stack.pop();

            // 再次获取栈顶元素
            t60 = stack.peek();
        }

        // With 60 elements the guard passes; peek and pop give C, the last peek gives B, and 62
        // remain.
        final boolean empty31 = stack.isEmpty();
        if (!empty31) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t62;
            t62 = stack.peek();

            // 删除栈顶元素
            t62 = stack.pop();

            // 再次获取栈顶元素
            t62 = stack.peek();
        }

        // Stack holds 62 elements here, so isEmpty is false; three pushes and one pop leave 64.
        final boolean empty32 = stack.isEmpty();
        if (!empty32) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t64;
            t64 = stack.peek();

            // 删除栈顶元素
            t64 = stack.pop();

            // 再次获取栈顶元素
            t64 = stack.peek();
        }

        // Enters with 64 elements, 32 A and 32 B alternating, B on top; leaves 66, B still on top.
        final boolean empty33 = stack.isEmpty();
        if (!empty33) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t66;
            t66 = stack.peek();

            // 删除栈顶元素
            t66 = stack.pop();

            // 再次获取栈顶元素
            t66 = stack.peek();
        }

        // Size is 66 at this check, so the branch runs and the size ends at 68.
        final boolean empty34 = stack.isEmpty();
        if (!empty34) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t68;
            t68 = stack.peek();

            // 删除栈顶元素
            t68 = stack.pop();

            // 再次获取栈顶元素
            t68 = stack.peek();
        }

        // With 68 elements the guard passes; peek and pop give C, the last peek gives B, and 70
        // remain.
        final boolean empty35 = stack.isEmpty();
        if (!empty35) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t70;
            t70 = stack.peek();

            // 删除栈顶元素
            t70 = stack.pop();

            // 再次获取栈顶元素
            t70 = stack.peek();
        }

        // Stack holds 70 elements here, so isEmpty is false; three pushes and one pop leave 72.
        final boolean empty36 = stack.isEmpty();
        if (!empty36) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t72;
            t72 = stack.peek();

            // 删除栈顶元素
            t72 = stack.pop();

            // 再次获取栈顶元素
            t72 = stack.peek();
        }

        // Enters with 72 elements, 36 A and 36 B alternating, B on top; leaves 74, B still on top.
        final boolean empty37 = stack.isEmpty();
        if (!empty37) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t74;
            t74 = stack.peek();

            // 删除栈顶元素
            t74 = stack.pop();

            // 再次获取栈顶元素
            t74 = stack.peek();
        }

        // Size is 74 at this check, so the branch runs and the size ends at 76.
        final boolean empty38 = stack.isEmpty();
        if (!empty38) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t76;
            t76 = stack.peek();

            // 删除栈顶元素
            t76 = stack.pop();

            // 再次获取栈顶元素
            t76 = stack.peek();
        }

        // With 76 elements the guard passes; peek and pop give C, the last peek gives B, and 78
        // remain.
        final boolean empty39 = stack.isEmpty();
        if (!empty39) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t78;
            t78 = stack.peek();

            // 删除栈顶元素
            t78 = stack.pop();

            // 再次获取栈顶元素
            t78 = stack.peek();
        }

        // Stack holds 78 elements here, so isEmpty is false; three pushes and one pop leave 80.
        final boolean empty40 = stack.isEmpty();
        if (!empty40) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t80;
            t80 = stack.peek();

            // 删除栈顶元素
            t80 = stack.pop();

            // 再次获取栈顶元素
            t80 = stack.peek();
        }

        // Enters with 80 elements, 40 A and 40 B alternating, B on top; leaves 82, B still on top.
        final boolean empty41 = stack.isEmpty();
        if (!empty41) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t82;
            t82 = stack.peek();

            // 删除栈顶元素
            t82 = stack.pop();

            // 再次获取栈顶元素
            t82 = stack.peek();
        }

        // Size is 82 at this check, so the branch runs and the size ends at 84.
        final boolean empty42 = stack.isEmpty();
        if (!empty42) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t84;
            t84 = stack.peek();

            // 删除栈顶元素
            t84 = stack.pop();

            // 再次获取栈顶元素
            t84 = stack.peek();
        }

        // With 84 elements the guard passes; peek and pop give C, the last peek gives B, and 86
        // remain.
        final boolean empty43 = stack.isEmpty();
        if (!empty43) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t86;
            t86 = stack.peek();

            // 删除栈顶元素
            t86 = stack.pop();

            // 再次获取栈顶元素
            t86 = stack.peek();
        }

        // Stack holds 86 elements here, so isEmpty is false; three pushes and one pop leave 88.
        final boolean empty44 = stack.isEmpty();
        if (!empty44) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t88;
            t88 = stack.peek();

            // 删除栈顶元素
            t88 = stack.pop();

            // 再次获取栈顶元素
            t88 = stack.peek();
        }

        // Enters with 88 elements, 44 A and 44 B alternating, B on top; leaves 90, B still on top.
        final boolean empty45 = stack.isEmpty();
        if (!empty45) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t90;
            t90 = stack.peek();

            // 删除栈顶元素
            t90 = stack.pop();

            // 再次获取栈顶元素
            t90 = stack.peek();
        }

        // Size is 90 at this check, so the branch runs and the size ends at 92.
        final boolean empty46 = stack.isEmpty();
        if (!empty46) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t92;
            t92 = stack.peek();

            // 删除栈顶元素
            t92 = stack.pop();

            // 再次获取栈顶元素
            t92 = stack.peek();
        }

        // With 92 elements the guard passes; peek and pop give C, the last peek gives B, and 94
        // remain.
        final boolean empty47 = stack.isEmpty();
        if (!empty47) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t94;
            t94 = stack.peek();

            // 删除栈顶元素
            t94 = stack.pop();

            // 再次获取栈顶元素
            t94 = stack.peek();
        }

        // Stack holds 94 elements here, so isEmpty is false; three pushes and one pop leave 96.
        final boolean empty48 = stack.isEmpty();
        if (!empty48) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t96;
            t96 = stack.peek();

            // 删除栈顶元素
            t96 = stack.pop();

            // 再次获取栈顶元素
            t96 = stack.peek();
        }

        // Enters with 96 elements, 48 A and 48 B alternating, B on top; leaves 98, B still on top.
        final boolean empty49 = stack.isEmpty();
        if (!empty49) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t98;
            t98 = stack.peek();

            // 删除栈顶元素
            t98 = stack.pop();

            // 再次获取栈顶元素
            t98 = stack.peek();
        }

        // Size is 98 at this check, so the branch runs and the size ends at 100.
        final boolean empty50 = stack.isEmpty();
        if (!empty50) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t100;
            t100 = stack.peek();

            // 删除栈顶元素
            t100 = stack.pop();

            // 再次获取栈顶元素
            t100 = stack.peek();
        }

        // With 100 elements the guard passes; peek and pop give C, the last peek gives B, and 102
        // remain.
        final boolean empty51 = stack.isEmpty();
        if (!empty51) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t102;
            t102 = stack.peek();

            // 删除栈顶元素
            t102 = stack.pop();

            // 再次获取栈顶元素
            t102 = stack.peek();
        }

        // Stack holds 102 elements here, so isEmpty is false; three pushes and one pop leave 104.
        final boolean empty52 = stack.isEmpty();
        if (!empty52) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t104;
            t104 = stack.peek();

            // 删除栈顶元素
            t104 = stack.pop();

            // 再次获取栈顶元素
            t104 = stack.peek();
        }

        // Enters with 104 elements, 52 A and 52 B alternating, B on top; leaves 106, B still on
        // top.
        final boolean empty53 = stack.isEmpty();
        if (!empty53) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t106;
            t106 = stack.peek();

            // 删除栈顶元素
            t106 = stack.pop();

            // 再次获取栈顶元素
            t106 = stack.peek();
        }

        // Size is 106 at this check, so the branch runs and the size ends at 108.
        final boolean empty54 = stack.isEmpty();
        if (!empty54) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t108;
            t108 = stack.peek();

            // 删除栈顶元素
            t108 = stack.pop();

            // 再次获取栈顶元素
            t108 = stack.peek();
        }

        // With 108 elements the guard passes; peek and pop give C, the last peek gives B, and 110
        // remain.
        final boolean empty55 = stack.isEmpty();
        if (!empty55) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t110;
            t110 = stack.peek();

            // 删除栈顶元素
            t110 = stack.pop();

            // 再次获取栈顶元素
            t110 = stack.peek();
        }

        // Stack holds 110 elements here, so isEmpty is false; three pushes and one pop leave 112.
        final boolean empty56 = stack.isEmpty();
        if (!empty56) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t112;
            t112 = stack.peek();

            // 删除栈顶元素
            t112 = stack.pop();

            // 再次获取栈顶元素
            t112 = stack.peek();
        }

        // Enters with 112 elements, 56 A and 56 B alternating, B on top; leaves 114, B still on
        // top.
        final boolean empty57 = stack.isEmpty();
        if (!empty57) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t114;
            t114 = stack.peek();

            // 删除栈顶元素
            t114 = stack.pop();

            // 再次获取栈顶元素
            t114 = stack.peek();
        }

        // Size is 114 at this check, so the branch runs and the size ends at 116.
        final boolean empty58 = stack.isEmpty();
        if (!empty58) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t116;
            t116 = stack.peek();

            // 删除栈顶元素
            t116 = stack.pop();

            // 再次获取栈顶元素
            t116 = stack.peek();
        }

        // With 116 elements the guard passes; peek and pop give C, the last peek gives B, and 118
        // remain.
        final boolean empty59 = stack.isEmpty();
        if (!empty59) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t118;
            t118 = stack.peek();

            // 删除栈顶元素
            t118 = stack.pop();

            // 再次获取栈顶元素
            t118 = stack.peek();
        }

        // Stack holds 118 elements here, so isEmpty is false; three pushes and one pop leave 120.
        final boolean empty60 = stack.isEmpty();
        if (!empty60) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t120;
            t120 = stack.peek();

            // 删除栈顶元素
            t120 = stack.pop();

            // 再次获取栈顶元素
            t120 = stack.peek();
        }

        // Enters with 120 elements, 60 A and 60 B alternating, B on top; leaves 122, B still on
        // top.
        final boolean empty61 = stack.isEmpty();
        if (!empty61) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t122;
            t122 = stack.peek();

            // 删除栈顶元素
            t122 = stack.pop();

            // 再次获取栈顶元素
            t122 = stack.peek();
        }

        // Size is 122 at this check, so the branch runs and the size ends at 124.
        final boolean empty62 = stack.isEmpty();
        if (!empty62) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t124;
            t124 = stack.peek();

            // 删除栈顶元素
            t124 = stack.pop();

            // 再次获取栈顶元素
            t124 = stack.peek();
        }

        // With 124 elements the guard passes; peek and pop give C, the last peek gives B, and 126
        // remain.
        final boolean empty63 = stack.isEmpty();
        if (!empty63) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t126;
            t126 = stack.peek();

            // 删除栈顶元素
            t126 = stack.pop();

            // 再次获取栈顶元素
            t126 = stack.peek();
        }

        // Stack holds 126 elements here, so isEmpty is false; three pushes and one pop leave 128.
        final boolean empty64 = stack.isEmpty();
        if (!empty64) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t128;
            t128 = stack.peek();

            // 删除栈顶元素
            t128 = stack.pop();

            // 再次获取栈顶元素
            t128 = stack.peek();
        }

        // Enters with 128 elements, 64 A and 64 B alternating, B on top; leaves 130, B still on
        // top.
        final boolean empty65 = stack.isEmpty();
        if (!empty65) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t130;
            t130 = stack.peek();

            // 删除栈顶元素
            t130 = stack.pop();

            // 再次获取栈顶元素
            t130 = stack.peek();
        }

        // Size is 130 at this check, so the branch runs and the size ends at 132.
        final boolean empty66 = stack.isEmpty();
        if (!empty66) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t132;
            t132 = stack.peek();

            // 删除栈顶元素
            t132 = stack.pop();

            // 再次获取栈顶元素
            t132 = stack.peek();
        }

        // With 132 elements the guard passes; peek and pop give C, the last peek gives B, and 134
        // remain.
        final boolean empty67 = stack.isEmpty();
        if (!empty67) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t134;
            t134 = stack.peek();

            // 删除栈顶元素
            t134 = stack.pop();

            // 再次获取栈顶元素
            t134 = stack.peek();
        }

        // Stack holds 134 elements here, so isEmpty is false; three pushes and one pop leave 136.
        final boolean empty68 = stack.isEmpty();
        if (!empty68) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t136;
            t136 = stack.peek();

            // 删除栈顶元素
            t136 = stack.pop();

            // 再次获取栈顶元素
            t136 = stack.peek();
        }

        // Enters with 136 elements, 68 A and 68 B alternating, B on top; leaves 138, B still on
        // top.
        final boolean empty69 = stack.isEmpty();
        if (!empty69) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t138;
            t138 = stack.peek();

            // 删除栈顶元素
            t138 = stack.pop();

            // 再次获取栈顶元素
            t138 = stack.peek();
        }

        // Size is 138 at this check, so the branch runs and the size ends at 140.
        final boolean empty70 = stack.isEmpty();
        if (!empty70) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t140;
            t140 = stack.peek();

            // 删除栈顶元素
            t140 = stack.pop();

            // 再次获取栈顶元素
            t140 = stack.peek();
        }

        // With 140 elements the guard passes; peek and pop give C, the last peek gives B, and 142
        // remain.
        final boolean empty71 = stack.isEmpty();
        if (!empty71) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t142;
            t142 = stack.peek();

            // 删除栈顶元素
            t142 = stack.pop();

            // 再次获取栈顶元素
            t142 = stack.peek();
        }

        // Stack holds 142 elements here, so isEmpty is false; three pushes and one pop leave 144.
        final boolean empty72 = stack.isEmpty();
        if (!empty72) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t144;
            t144 = stack.peek();

            // 删除栈顶元素
            t144 = stack.pop();

            // 再次获取栈顶元素
            t144 = stack.peek();
        }

        // Enters with 144 elements, 72 A and 72 B alternating, B on top; leaves 146, B still on
        // top.
        final boolean empty73 = stack.isEmpty();
        if (!empty73) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t146;
            t146 = stack.peek();

            // 删除栈顶元素
            t146 = stack.pop();

            // 再次获取栈顶元素
            t146 = stack.peek();
        }

        // Size is 146 at this check, so the branch runs and the size ends at 148.
        final boolean empty74 = stack.isEmpty();
        if (!empty74) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t148;
            t148 = stack.peek();

            // 删除栈顶元素
            t148 = stack.pop();

            // 再次获取栈顶元素
            t148 = stack.peek();
        }

        // With 148 elements the guard passes; peek and pop give C, the last peek gives B, and 150
        // remain.
        final boolean empty75 = stack.isEmpty();
        if (!empty75) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t150;
            t150 = stack.peek();

            // 删除栈顶元素
            t150 = stack.pop();

            // 再次获取栈顶元素
            t150 = stack.peek();
        }

        // Stack holds 150 elements here, so isEmpty is false; three pushes and one pop leave 152.
        final boolean empty76 = stack.isEmpty();
        if (!empty76) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t152;
            t152 = stack.peek();

            // 删除栈顶元素
            t152 = stack.pop();

            // 再次获取栈顶元素
            t152 = stack.peek();
        }

        // Enters with 152 elements, 76 A and 76 B alternating, B on top; leaves 154, B still on
        // top.
        final boolean empty77 = stack.isEmpty();
        if (!empty77) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t154;
            t154 = stack.peek();

            // 删除栈顶元素
            t154 = stack.pop();

            // 再次获取栈顶元素
            t154 = stack.peek();
        }

        // Size is 154 at this check, so the branch runs and the size ends at 156.
        final boolean empty78 = stack.isEmpty();
        if (!empty78) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t156;
            t156 = stack.peek();

            // 删除栈顶元素
            t156 = stack.pop();

            // 再次获取栈顶元素
            t156 = stack.peek();
        }

        // With 156 elements the guard passes; peek and pop give C, the last peek gives B, and 158
        // remain.
        final boolean empty79 = stack.isEmpty();
        if (!empty79) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t158;
            t158 = stack.peek();

            // 删除栈顶元素
            t158 = stack.pop();

            // 再次获取栈顶元素
            t158 = stack.peek();
        }

        // Stack holds 158 elements here, so isEmpty is false; three pushes and one pop leave 160.
        final boolean empty80 = stack.isEmpty();
        if (!empty80) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t160;
            t160 = stack.peek();

            // 删除栈顶元素
            t160 = stack.pop();

            // 再次获取栈顶元素
            t160 = stack.peek();
        }

        // Enters with 160 elements, 80 A and 80 B alternating, B on top; leaves 162, B still on
        // top.
        final boolean empty81 = stack.isEmpty();
        if (!empty81) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t162;
            t162 = stack.peek();

            // 删除栈顶元素
            t162 = stack.pop();

            // 再次获取栈顶元素
            t162 = stack.peek();
        }

        // Size is 162 at this check, so the branch runs and the size ends at 164.
        final boolean empty82 = stack.isEmpty();
        if (!empty82) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t164;
            t164 = stack.peek();

            // 删除栈顶元素
            t164 = stack.pop();

            // 再次获取栈顶元素
            t164 = stack.peek();
        }

        // With 164 elements the guard passes; peek and pop give C, the last peek gives B, and 166
        // remain.
        final boolean empty83 = stack.isEmpty();
        if (!empty83) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t166;
            t166 = stack.peek();

            // 删除栈顶元素
            t166 = stack.pop();

            // 再次获取栈顶元素
            t166 = stack.peek();
        }

        // Stack holds 166 elements here, so isEmpty is false; three pushes and one pop leave 168.
        final boolean empty84 = stack.isEmpty();
        if (!empty84) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t168;
            t168 = stack.peek();

            // 删除栈顶元素
            t168 = stack.pop();

            // 再次获取栈顶元素
            t168 = stack.peek();
        }

        // Enters with 168 elements, 84 A and 84 B alternating, B on top; leaves 170, B still on
        // top.
        final boolean empty85 = stack.isEmpty();
        if (!empty85) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t170;
            t170 = stack.peek();

            // 删除栈顶元素
            t170 = stack.pop();

            // 再次获取栈顶元素
            t170 = stack.peek();
        }

        // Size is 170 at this check, so the branch runs and the size ends at 172.
        final boolean empty86 = stack.isEmpty();
        if (!empty86) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t172;
            t172 = stack.peek();

            // 删除栈顶元素
            t172 = stack.pop();

            // 再次获取栈顶元素
            t172 = stack.peek();
        }

        // With 172 elements the guard passes; peek and pop give C, the last peek gives B, and 174
        // remain.
        final boolean empty87 = stack.isEmpty();
        if (!empty87) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t174;
            t174 = stack.peek();

            // 删除栈顶元素
            t174 = stack.pop();

            // 再次获取栈顶元素
            t174 = stack.peek();
        }

        // Stack holds 174 elements here, so isEmpty is false; three pushes and one pop leave 176.
        final boolean empty88 = stack.isEmpty();
        if (!empty88) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t176;
            t176 = stack.peek();

            // 删除栈顶元素
            t176 = stack.pop();

            // 再次获取栈顶元素
            t176 = stack.peek();
        }

        // Enters with 176 elements, 88 A and 88 B alternating, B on top; leaves 178, B still on
        // top.
        final boolean empty89 = stack.isEmpty();
        if (!empty89) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t178;
            t178 = stack.peek();

            // 删除栈顶元素
            t178 = stack.pop();

            // 再次获取栈顶元素
            t178 = stack.peek();
        }

        // Size is 178 at this check, so the branch runs and the size ends at 180.
        final boolean empty90 = stack.isEmpty();
        if (!empty90) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t180;
            t180 = stack.peek();

            // 删除栈顶元素
            t180 = stack.pop();

            // 再次获取栈顶元素
            t180 = stack.peek();
        }

        // With 180 elements the guard passes; peek and pop give C, the last peek gives B, and 182
        // remain.
        final boolean empty91 = stack.isEmpty();
        if (!empty91) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t182;
            t182 = stack.peek();

            // 删除栈顶元素
            t182 = stack.pop();

            // 再次获取栈顶元素
            t182 = stack.peek();
        }

        // Stack holds 182 elements here, so isEmpty is false; three pushes and one pop leave 184.
        final boolean empty92 = stack.isEmpty();
        if (!empty92) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t184;
            t184 = stack.peek();

            // 删除栈顶元素
            t184 = stack.pop();

            // 再次获取栈顶元素
            t184 = stack.peek();
        }

        // Enters with 184 elements, 92 A and 92 B alternating, B on top; leaves 186, B still on
        // top.
        final boolean empty93 = stack.isEmpty();
        if (!empty93) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t186;
            t186 = stack.peek();

            // 删除栈顶元素
            t186 = stack.pop();

            // 再次获取栈顶元素
            t186 = stack.peek();
        }

        // Size is 186 at this check, so the branch runs and the size ends at 188.
        final boolean empty94 = stack.isEmpty();
        if (!empty94) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t188;
            t188 = stack.peek();

            // 删除栈顶元素
            t188 = stack.pop();

            // 再次获取栈顶元素
            t188 = stack.peek();
        }

        // With 188 elements the guard passes; peek and pop give C, the last peek gives B, and 190
        // remain.
        final boolean empty95 = stack.isEmpty();
        if (!empty95) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t190;
            t190 = stack.peek();

            // 删除栈顶元素
            t190 = stack.pop();

            // 再次获取栈顶元素
            t190 = stack.peek();
        }

        // Stack holds 190 elements here, so isEmpty is false; three pushes and one pop leave 192.
        final boolean empty96 = stack.isEmpty();
        if (!empty96) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t192;
            t192 = stack.peek();

            // 删除栈顶元素
            t192 = stack.pop();

            // 再次获取栈顶元素
            t192 = stack.peek();
        }

        // Enters with 192 elements, 96 A and 96 B alternating, B on top; leaves 194, B still on
        // top.
        final boolean empty97 = stack.isEmpty();
        if (!empty97) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t194;
            t194 = stack.peek();

            // 删除栈顶元素
            t194 = stack.pop();

            // 再次获取栈顶元素
            t194 = stack.peek();
        }

        // Size is 194 at this check, so the branch runs and the size ends at 196.
        final boolean empty98 = stack.isEmpty();
        if (!empty98) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t196;
            t196 = stack.peek();

            // 删除栈顶元素
            t196 = stack.pop();

            // 再次获取栈顶元素
            t196 = stack.peek();
        }

        // With 196 elements the guard passes; peek and pop give C, the last peek gives B, and 198
        // remain.
        final boolean empty99 = stack.isEmpty();
        if (!empty99) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t198;
            t198 = stack.peek();

            // 删除栈顶元素
            t198 = stack.pop();

            // 再次获取栈顶元素
            t198 = stack.peek();
        }

        // Stack holds 198 elements here, so isEmpty is false; three pushes and one pop leave 200.
        final boolean empty100 = stack.isEmpty();
        if (!empty100) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t200;
            t200 = stack.peek();

            // 删除栈顶元素
            t200 = stack.pop();

            // 再次获取栈顶元素
            t200 = stack.peek();
        }

        // Enters with 200 elements, 100 A and 100 B alternating, B on top; leaves 202, B still on
        // top.
        final boolean empty101 = stack.isEmpty();
        if (!empty101) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t202;
            t202 = stack.peek();

            // 删除栈顶元素
            t202 = stack.pop();

            // 再次获取栈顶元素
            t202 = stack.peek();
        }

        // Size is 202 at this check, so the branch runs and the size ends at 204.
        final boolean empty102 = stack.isEmpty();
        if (!empty102) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t204;
            t204 = stack.peek();

            // 删除栈顶元素
            t204 = stack.pop();

            // 再次获取栈顶元素
            t204 = stack.peek();
        }

        // With 204 elements the guard passes; peek and pop give C, the last peek gives B, and 206
        // remain.
        final boolean empty103 = stack.isEmpty();
        if (!empty103) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t206;
            t206 = stack.peek();

            // 删除栈顶元素
            t206 = stack.pop();

            // 再次获取栈顶元素
            t206 = stack.peek();
        }

        // Stack holds 206 elements here, so isEmpty is false; three pushes and one pop leave 208.
        final boolean empty104 = stack.isEmpty();
        if (!empty104) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t208;
            t208 = stack.peek();

            // 删除栈顶元素
            t208 = stack.pop();

            // 再次获取栈顶元素
            t208 = stack.peek();
        }

        // Enters with 208 elements, 104 A and 104 B alternating, B on top; leaves 210, B still on
        // top.
        final boolean empty105 = stack.isEmpty();
        if (!empty105) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t210;
            t210 = stack.peek();

            // 删除栈顶元素
            t210 = stack.pop();

            // 再次获取栈顶元素
            t210 = stack.peek();
        }

        // Size is 210 at this check, so the branch runs and the size ends at 212.
        final boolean empty106 = stack.isEmpty();
        if (!empty106) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t212;
            t212 = stack.peek();

            // 删除栈顶元素
            t212 = stack.pop();

            // 再次获取栈顶元素
            t212 = stack.peek();
        }

        // With 212 elements the guard passes; peek and pop give C, the last peek gives B, and 214
        // remain.
        final boolean empty107 = stack.isEmpty();
        if (!empty107) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t214;
            t214 = stack.peek();

            // 删除栈顶元素
            t214 = stack.pop();

            // 再次获取栈顶元素
            t214 = stack.peek();
        }

        // Stack holds 214 elements here, so isEmpty is false; three pushes and one pop leave 216.
        final boolean empty108 = stack.isEmpty();
        if (!empty108) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t216;
            t216 = stack.peek();

            // 删除栈顶元素
            t216 = stack.pop();

            // 再次获取栈顶元素
            t216 = stack.peek();
        }

        // Enters with 216 elements, 108 A and 108 B alternating, B on top; leaves 218, B still on
        // top.
        final boolean empty109 = stack.isEmpty();
        if (!empty109) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t218;
            t218 = stack.peek();

            // 删除栈顶元素
            t218 = stack.pop();

            // 再次获取栈顶元素
            t218 = stack.peek();
        }

        // Size is 218 at this check, so the branch runs and the size ends at 220.
        final boolean empty110 = stack.isEmpty();
        if (!empty110) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t220;
            t220 = stack.peek();

            // 删除栈顶元素
            t220 = stack.pop();

            // 再次获取栈顶元素
            t220 = stack.peek();
        }

        // With 220 elements the guard passes; peek and pop give C, the last peek gives B, and 222
        // remain.
        final boolean empty111 = stack.isEmpty();
        if (!empty111) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t222;
            t222 = stack.peek();

            // 删除栈顶元素
            t222 = stack.pop();

            // 再次获取栈顶元素
            t222 = stack.peek();
        }

        // Stack holds 222 elements here, so isEmpty is false; three pushes and one pop leave 224.
        final boolean empty112 = stack.isEmpty();
        if (!empty112) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t224;
            t224 = stack.peek();

            // 删除栈顶元素
            t224 = stack.pop();

            // 再次获取栈顶元素
            t224 = stack.peek();
        }

        // Enters with 224 elements, 112 A and 112 B alternating, B on top; leaves 226, B still on
        // top.
        final boolean empty113 = stack.isEmpty();
        if (!empty113) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t226;
            t226 = stack.peek();

            // 删除栈顶元素
            t226 = stack.pop();

            // 再次获取栈顶元素
            t226 = stack.peek();
        }

        // Size is 226 at this check, so the branch runs and the size ends at 228.
        final boolean empty114 = stack.isEmpty();
        if (!empty114) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t228;
            t228 = stack.peek();

            // 删除栈顶元素
            t228 = stack.pop();

            // 再次获取栈顶元素
            t228 = stack.peek();
        }

        // With 228 elements the guard passes; peek and pop give C, the last peek gives B, and 230
        // remain.
        final boolean empty115 = stack.isEmpty();
        if (!empty115) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t230;
            t230 = stack.peek();

            // 删除栈顶元素
            t230 = stack.pop();

            // 再次获取栈顶元素
            t230 = stack.peek();
        }

        // Stack holds 230 elements here, so isEmpty is false; three pushes and one pop leave 232.
        final boolean empty116 = stack.isEmpty();
        if (!empty116) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t232;
            t232 = stack.peek();

            // 删除栈顶元素
            t232 = stack.pop();

            // 再次获取栈顶元素
            t232 = stack.peek();
        }

        // Enters with 232 elements, 116 A and 116 B alternating, B on top; leaves 234, B still on
        // top.
        final boolean empty117 = stack.isEmpty();
        if (!empty117) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t234;
            t234 = stack.peek();

            // 删除栈顶元素
            t234 = stack.pop();

            // 再次获取栈顶元素
            t234 = stack.peek();
        }

        // Size is 234 at this check, so the branch runs and the size ends at 236.
        final boolean empty118 = stack.isEmpty();
        if (!empty118) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t236;
            t236 = stack.peek();

            // 删除栈顶元素
            t236 = stack.pop();

            // 再次获取栈顶元素
            t236 = stack.peek();
        }

        // With 236 elements the guard passes; peek and pop give C, the last peek gives B, and 238
        // remain.
        final boolean empty119 = stack.isEmpty();
        if (!empty119) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t238;
            t238 = stack.peek();

            // 删除栈顶元素
            t238 = stack.pop();

            // 再次获取栈顶元素
            t238 = stack.peek();
        }

        // Stack holds 238 elements here, so isEmpty is false; three pushes and one pop leave 240.
        final boolean empty120 = stack.isEmpty();
        if (!empty120) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t240;
            t240 = stack.peek();

            // 删除栈顶元素
            t240 = stack.pop();

            // 再次获取栈顶元素
            t240 = stack.peek();
        }

        // Enters with 240 elements, 120 A and 120 B alternating, B on top; leaves 242, B still on
        // top.
        final boolean empty121 = stack.isEmpty();
        if (!empty121) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t242;
            t242 = stack.peek();

            // 删除栈顶元素
            t242 = stack.pop();

            // 再次获取栈顶元素
            t242 = stack.peek();
        }

        // Size is 242 at this check, so the branch runs and the size ends at 244.
        final boolean empty122 = stack.isEmpty();
        if (!empty122) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t244;
            t244 = stack.peek();

            // 删除栈顶元素
            t244 = stack.pop();

            // 再次获取栈顶元素
            t244 = stack.peek();
        }

        // With 244 elements the guard passes; peek and pop give C, the last peek gives B, and 246
        // remain.
        final boolean empty123 = stack.isEmpty();
        if (!empty123) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t246;
            t246 = stack.peek();

            // 删除栈顶元素
            t246 = stack.pop();

            // 再次获取栈顶元素
            t246 = stack.peek();
        }

        // Stack holds 246 elements here, so isEmpty is false; three pushes and one pop leave 248.
        final boolean empty124 = stack.isEmpty();
        if (!empty124) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t248;
            t248 = stack.peek();

            // 删除栈顶元素
            t248 = stack.pop();

            // 再次获取栈顶元素
            t248 = stack.peek();
        }

        // Enters with 248 elements, 124 A and 124 B alternating, B on top; leaves 250, B still on
        // top.
        final boolean empty125 = stack.isEmpty();
        if (!empty125) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t250;
            t250 = stack.peek();

            // 删除栈顶元素
            t250 = stack.pop();

            // 再次获取栈顶元素
            t250 = stack.peek();
        }

        // Size is 250 at this check, so the branch runs and the size ends at 252.
        final boolean empty126 = stack.isEmpty();
        if (!empty126) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t252;
            t252 = stack.peek();

            // 删除栈顶元素
            t252 = stack.pop();

            // 再次获取栈顶元素
            t252 = stack.peek();
        }

        // With 252 elements the guard passes; peek and pop give C, the last peek gives B, and 254
        // remain.
        final boolean empty127 = stack.isEmpty();
        if (!empty127) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t254;
            t254 = stack.peek();

            // 删除栈顶元素
            t254 = stack.pop();

            // 再次获取栈顶元素
            t254 = stack.peek();
        }

        // Stack holds 254 elements here, so isEmpty is false; three pushes and one pop leave 256.
        final boolean empty128 = stack.isEmpty();
        if (!empty128) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t256;
            t256 = stack.peek();

            // 删除栈顶元素
            t256 = stack.pop();

            // 再次获取栈顶元素
            t256 = stack.peek();
        }

        // Enters with 256 elements, 128 A and 128 B alternating, B on top; leaves 258, B still on
        // top.
        final boolean empty129 = stack.isEmpty();
        if (!empty129) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t258;
            t258 = stack.peek();

            // 删除栈顶元素
            t258 = stack.pop();

            // 再次获取栈顶元素
            t258 = stack.peek();
        }

        // Size is 258 at this check, so the branch runs and the size ends at 260.
        final boolean empty130 = stack.isEmpty();
        if (!empty130) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t260;
            t260 = stack.peek();

            // 删除栈顶元素
            t260 = stack.pop();

            // 再次获取栈顶元素
            t260 = stack.peek();
        }

        // With 260 elements the guard passes; peek and pop give C, the last peek gives B, and 262
        // remain.
        final boolean empty131 = stack.isEmpty();
        if (!empty131) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t262;
            t262 = stack.peek();

            // 删除栈顶元素
            t262 = stack.pop();

            // 再次获取栈顶元素
            t262 = stack.peek();
        }

        // Stack holds 262 elements here, so isEmpty is false; three pushes and one pop leave 264.
        final boolean empty132 = stack.isEmpty();
        if (!empty132) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t264;
            t264 = stack.peek();

            // 删除栈顶元素
            t264 = stack.pop();

            // 再次获取栈顶元素
            t264 = stack.peek();
        }

        // Enters with 264 elements, 132 A and 132 B alternating, B on top; leaves 266, B still on
        // top.
        final boolean empty133 = stack.isEmpty();
        if (!empty133) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t266;
            t266 = stack.peek();

            // 删除栈顶元素
            t266 = stack.pop();

            // 再次获取栈顶元素
            t266 = stack.peek();
        }

        // Size is 266 at this check, so the branch runs and the size ends at 268.
        final boolean empty134 = stack.isEmpty();
        if (!empty134) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t268;
            t268 = stack.peek();

            // 删除栈顶元素
            t268 = stack.pop();

            // 再次获取栈顶元素
            t268 = stack.peek();
        }

        // With 268 elements the guard passes; peek and pop give C, the last peek gives B, and 270
        // remain.
        final boolean empty135 = stack.isEmpty();
        if (!empty135) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t270;
            t270 = stack.peek();

            // 删除栈顶元素
            t270 = stack.pop();

            // 再次获取栈顶元素
            t270 = stack.peek();
        }

        // Stack holds 270 elements here, so isEmpty is false; three pushes and one pop leave 272.
        final boolean empty136 = stack.isEmpty();
        if (!empty136) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t272;
            t272 = stack.peek();

            // 删除栈顶元素
            t272 = stack.pop();

            // 再次获取栈顶元素
            t272 = stack.peek();
        }

        // Enters with 272 elements, 136 A and 136 B alternating, B on top; leaves 274, B still on
        // top.
        final boolean empty137 = stack.isEmpty();
        if (!empty137) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t274;
            t274 = stack.peek();

            // 删除栈顶元素
            t274 = stack.pop();

            // 再次获取栈顶元素
            t274 = stack.peek();
        }

        // Size is 274 at this check, so the branch runs and the size ends at 276.
        final boolean empty138 = stack.isEmpty();
        if (!empty138) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t276;
            t276 = stack.peek();

            // 删除栈顶元素
            t276 = stack.pop();

            // 再次获取栈顶元素
            t276 = stack.peek();
        }

        // With 276 elements the guard passes; peek and pop give C, the last peek gives B, and 278
        // remain.
        final boolean empty139 = stack.isEmpty();
        if (!empty139) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t278;
            t278 = stack.peek();

            // 删除栈顶元素
            t278 = stack.pop();

            // 再次获取栈顶元素
            t278 = stack.peek();
        }

        // Stack holds 278 elements here, so isEmpty is false; three pushes and one pop leave 280.
        final boolean empty140 = stack.isEmpty();
        if (!empty140) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t280;
            t280 = stack.peek();

            // 删除栈顶元素
            t280 = stack.pop();

            // 再次获取栈顶元素
            t280 = stack.peek();
        }

        // Enters with 280 elements, 140 A and 140 B alternating, B on top; leaves 282, B still on
        // top.
        final boolean empty141 = stack.isEmpty();
        if (!empty141) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t282;
            t282 = stack.peek();

            // 删除栈顶元素
            t282 = stack.pop();

            // 再次获取栈顶元素
            t282 = stack.peek();
        }

        // Size is 282 at this check, so the branch runs and the size ends at 284.
        final boolean empty142 = stack.isEmpty();
        if (!empty142) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t284;
            t284 = stack.peek();

            // 删除栈顶元素
            t284 = stack.pop();

            // 再次获取栈顶元素
            t284 = stack.peek();
        }

        // With 284 elements the guard passes; peek and pop give C, the last peek gives B, and 286
        // remain.
        final boolean empty143 = stack.isEmpty();
        if (!empty143) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t286;
            t286 = stack.peek();

            // 删除栈顶元素
            t286 = stack.pop();

            // 再次获取栈顶元素
            t286 = stack.peek();
        }

        // Stack holds 286 elements here, so isEmpty is false; three pushes and one pop leave 288.
        final boolean empty144 = stack.isEmpty();
        if (!empty144) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t288;
            t288 = stack.peek();

            // 删除栈顶元素
            t288 = stack.pop();

            // 再次获取栈顶元素
            t288 = stack.peek();
        }

        // Enters with 288 elements, 144 A and 144 B alternating, B on top; leaves 290, B still on
        // top.
        final boolean empty145 = stack.isEmpty();
        if (!empty145) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t290;
            t290 = stack.peek();

            // 删除栈顶元素
            t290 = stack.pop();

            // 再次获取栈顶元素
            t290 = stack.peek();
        }

        // Size is 290 at this check, so the branch runs and the size ends at 292.
        final boolean empty146 = stack.isEmpty();
        if (!empty146) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t292;
            t292 = stack.peek();

            // 删除栈顶元素
            t292 = stack.pop();

            // 再次获取栈顶元素
            t292 = stack.peek();
        }

        // With 292 elements the guard passes; peek and pop give C, the last peek gives B, and 294
        // remain.
        final boolean empty147 = stack.isEmpty();
        if (!empty147) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t294;
            t294 = stack.peek();

            // 删除栈顶元素
            t294 = stack.pop();

            // 再次获取栈顶元素
            t294 = stack.peek();
        }

        // Stack holds 294 elements here, so isEmpty is false; three pushes and one pop leave 296.
        final boolean empty148 = stack.isEmpty();
        if (!empty148) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t296;
            t296 = stack.peek();

            // 删除栈顶元素
            t296 = stack.pop();

            // 再次获取栈顶元素
            t296 = stack.peek();
        }

        // Enters with 296 elements, 148 A and 148 B alternating, B on top; leaves 298, B still on
        // top.
        final boolean empty149 = stack.isEmpty();
        if (!empty149) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t298;
            t298 = stack.peek();

            // 删除栈顶元素
            t298 = stack.pop();

            // 再次获取栈顶元素
            t298 = stack.peek();
        }

        // Size is 298 at this check, so the branch runs and the size ends at 300.
        final boolean empty150 = stack.isEmpty();
        if (!empty150) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t300;
            t300 = stack.peek();

            // 删除栈顶元素
            t300 = stack.pop();

            // 再次获取栈顶元素
            t300 = stack.peek();
        }

        // With 300 elements the guard passes; peek and pop give C, the last peek gives B, and 302
        // remain.
        final boolean empty151 = stack.isEmpty();
        if (!empty151) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t302;
            t302 = stack.peek();

            // 删除栈顶元素
            t302 = stack.pop();

            // 再次获取栈顶元素
            t302 = stack.peek();
        }

        // Stack holds 302 elements here, so isEmpty is false; three pushes and one pop leave 304.
        final boolean empty152 = stack.isEmpty();
        if (!empty152) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t304;
            t304 = stack.peek();

            // 删除栈顶元素
            t304 = stack.pop();

            // 再次获取栈顶元素
            t304 = stack.peek();
        }

        // Enters with 304 elements, 152 A and 152 B alternating, B on top; leaves 306, B still on
        // top.
        final boolean empty153 = stack.isEmpty();
        if (!empty153) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t306;
            t306 = stack.peek();

            // 删除栈顶元素
            t306 = stack.pop();

            // 再次获取栈顶元素
            t306 = stack.peek();
        }

        // Size is 306 at this check, so the branch runs and the size ends at 308.
        final boolean empty154 = stack.isEmpty();
        if (!empty154) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t308;
            t308 = stack.peek();

            // 删除栈顶元素
            t308 = stack.pop();

            // 再次获取栈顶元素
            t308 = stack.peek();
        }

        // With 308 elements the guard passes; peek and pop give C, the last peek gives B, and 310
        // remain.
        final boolean empty155 = stack.isEmpty();
        if (!empty155) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t310;
            t310 = stack.peek();

            // 删除栈顶元素
            t310 = stack.pop();

            // 再次获取栈顶元素
            t310 = stack.peek();
        }

        // Stack holds 310 elements here, so isEmpty is false; three pushes and one pop leave 312.
        final boolean empty156 = stack.isEmpty();
        if (!empty156) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t312;
            t312 = stack.peek();

            // 删除栈顶元素
            t312 = stack.pop();

            // 再次获取栈顶元素
            t312 = stack.peek();
        }

        // Enters with 312 elements, 156 A and 156 B alternating, B on top; leaves 314, B still on
        // top.
        final boolean empty157 = stack.isEmpty();
        if (!empty157) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t314;
            t314 = stack.peek();

            // 删除栈顶元素
            t314 = stack.pop();

            // 再次获取栈顶元素
            t314 = stack.peek();
        }

        // Size is 314 at this check, so the branch runs and the size ends at 316.
        final boolean empty158 = stack.isEmpty();
        if (!empty158) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t316;
            t316 = stack.peek();

            // 删除栈顶元素
            t316 = stack.pop();

            // 再次获取栈顶元素
            t316 = stack.peek();
        }

        // With 316 elements the guard passes; peek and pop give C, the last peek gives B, and 318
        // remain.
        final boolean empty159 = stack.isEmpty();
        if (!empty159) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t318;
            t318 = stack.peek();

            // 删除栈顶元素
            t318 = stack.pop();

            // 再次获取栈顶元素
            t318 = stack.peek();
        }

        // Stack holds 318 elements here, so isEmpty is false; three pushes and one pop leave 320.
        final boolean empty160 = stack.isEmpty();
        if (!empty160) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t320;
            t320 = stack.peek();

            // 删除栈顶元素
            t320 = stack.pop();

            // 再次获取栈顶元素
            t320 = stack.peek();
        }

        // Enters with 320 elements, 160 A and 160 B alternating, B on top; leaves 322, B still on
        // top.
        final boolean empty161 = stack.isEmpty();
        if (!empty161) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t322;
            t322 = stack.peek();

            // 删除栈顶元素
            t322 = stack.pop();

            // 再次获取栈顶元素
            t322 = stack.peek();
        }

        // Size is 322 at this check, so the branch runs and the size ends at 324.
        final boolean empty162 = stack.isEmpty();
        if (!empty162) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t324;
            t324 = stack.peek();

            // 删除栈顶元素
            t324 = stack.pop();

            // 再次获取栈顶元素
            t324 = stack.peek();
        }

        // With 324 elements the guard passes; peek and pop give C, the last peek gives B, and 326
        // remain.
        final boolean empty163 = stack.isEmpty();
        if (!empty163) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t326;
            t326 = stack.peek();

            // 删除栈顶元素
            t326 = stack.pop();

            // 再次获取栈顶元素
            t326 = stack.peek();
        }

        // Stack holds 326 elements here, so isEmpty is false; three pushes and one pop leave 328.
        final boolean empty164 = stack.isEmpty();
        if (!empty164) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t328;
            t328 = stack.peek();

            // 删除栈顶元素
            t328 = stack.pop();

            // 再次获取栈顶元素
            t328 = stack.peek();
        }

        // Enters with 328 elements, 164 A and 164 B alternating, B on top; leaves 330, B still on
        // top.
        final boolean empty165 = stack.isEmpty();
        if (!empty165) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t330;
            t330 = stack.peek();

            // 删除栈顶元素
            t330 = stack.pop();

            // 再次获取栈顶元素
            t330 = stack.peek();
        }

        // Size is 330 at this check, so the branch runs and the size ends at 332.
        final boolean empty166 = stack.isEmpty();
        if (!empty166) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t332;
            t332 = stack.peek();

            // 删除栈顶元素
            t332 = stack.pop();

            // 再次获取栈顶元素
            t332 = stack.peek();
        }

        // With 332 elements the guard passes; peek and pop give C, the last peek gives B, and 334
        // remain.
        final boolean empty167 = stack.isEmpty();
        if (!empty167) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t334;
            t334 = stack.peek();

            // 删除栈顶元素
            t334 = stack.pop();

            // 再次获取栈顶元素
            t334 = stack.peek();
        }

        // Stack holds 334 elements here, so isEmpty is false; three pushes and one pop leave 336.
        final boolean empty168 = stack.isEmpty();
        if (!empty168) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t336;
            t336 = stack.peek();

            // 删除栈顶元素
            t336 = stack.pop();

            // 再次获取栈顶元素
            t336 = stack.peek();
        }

        // Enters with 336 elements, 168 A and 168 B alternating, B on top; leaves 338, B still on
        // top.
        final boolean empty169 = stack.isEmpty();
        if (!empty169) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t338;
            t338 = stack.peek();

            // 删除栈顶元素
            t338 = stack.pop();

            // 再次获取栈顶元素
            t338 = stack.peek();
        }

        // Size is 338 at this check, so the branch runs and the size ends at 340.
        final boolean empty170 = stack.isEmpty();
        if (!empty170) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t340;
            t340 = stack.peek();

            // 删除栈顶元素
            t340 = stack.pop();

            // 再次获取栈顶元素
            t340 = stack.peek();
        }

        // With 340 elements the guard passes; peek and pop give C, the last peek gives B, and 342
        // remain.
        final boolean empty171 = stack.isEmpty();
        if (!empty171) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t342;
            t342 = stack.peek();

            // 删除栈顶元素
            t342 = stack.pop();

            // 再次获取栈顶元素
            t342 = stack.peek();
        }

        // Stack holds 342 elements here, so isEmpty is false; three pushes and one pop leave 344.
        final boolean empty172 = stack.isEmpty();
        if (!empty172) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t344;
            t344 = stack.peek();

            // 删除栈顶元素
            t344 = stack.pop();

            // 再次获取栈顶元素
            t344 = stack.peek();
        }

        // Enters with 344 elements, 172 A and 172 B alternating, B on top; leaves 346, B still on
        // top.
        final boolean empty173 = stack.isEmpty();
        if (!empty173) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t346;
            t346 = stack.peek();

            // 删除栈顶元素
            t346 = stack.pop();

            // 再次获取栈顶元素
            t346 = stack.peek();
        }

        // Size is 346 at this check, so the branch runs and the size ends at 348.
        final boolean empty174 = stack.isEmpty();
        if (!empty174) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t348;
            t348 = stack.peek();

            // 删除栈顶元素
            t348 = stack.pop();

            // 再次获取栈顶元素
            t348 = stack.peek();
        }

        // With 348 elements the guard passes; peek and pop give C, the last peek gives B, and 350
        // remain.
        final boolean empty175 = stack.isEmpty();
        if (!empty175) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t350;
            t350 = stack.peek();

            // 删除栈顶元素
            t350 = stack.pop();

            // 再次获取栈顶元素
            t350 = stack.peek();
        }

        // Stack holds 350 elements here, so isEmpty is false; three pushes and one pop leave 352.
        final boolean empty176 = stack.isEmpty();
        if (!empty176) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t352;
            t352 = stack.peek();

            // 删除栈顶元素
            t352 = stack.pop();

            // 再次获取栈顶元素
            t352 = stack.peek();
        }

        // Enters with 352 elements, 176 A and 176 B alternating, B on top; leaves 354, B still on
        // top.
        final boolean empty177 = stack.isEmpty();
        if (!empty177) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t354;
            t354 = stack.peek();

            // 删除栈顶元素
            t354 = stack.pop();

            // 再次获取栈顶元素
            t354 = stack.peek();
        }

        // Size is 354 at this check, so the branch runs and the size ends at 356.
        final boolean empty178 = stack.isEmpty();
        if (!empty178) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t356;
            t356 = stack.peek();

            // 删除栈顶元素
            t356 = stack.pop();

            // 再次获取栈顶元素
            t356 = stack.peek();
        }

        // With 356 elements the guard passes; peek and pop give C, the last peek gives B, and 358
        // remain.
        final boolean empty179 = stack.isEmpty();
        if (!empty179) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t358;
            t358 = stack.peek();

            // 删除栈顶元素
            t358 = stack.pop();

            // 再次获取栈顶元素
            t358 = stack.peek();
        }

        // Stack holds 358 elements here, so isEmpty is false; three pushes and one pop leave 360.
        final boolean empty180 = stack.isEmpty();
        if (!empty180) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t360;
            t360 = stack.peek();

            // 删除栈顶元素
            t360 = stack.pop();

            // 再次获取栈顶元素
            t360 = stack.peek();
        }

        // Enters with 360 elements, 180 A and 180 B alternating, B on top; leaves 362, B still on
        // top.
        final boolean empty181 = stack.isEmpty();
        if (!empty181) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t362;
            t362 = stack.peek();

            // 删除栈顶元素
            t362 = stack.pop();

            // 再次获取栈顶元素
            t362 = stack.peek();
        }

        // Size is 362 at this check, so the branch runs and the size ends at 364.
        final boolean empty182 = stack.isEmpty();
        if (!empty182) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t364;
            t364 = stack.peek();

            // 删除栈顶元素
            t364 = stack.pop();

            // 再次获取栈顶元素
            t364 = stack.peek();
        }

        // With 364 elements the guard passes; peek and pop give C, the last peek gives B, and 366
        // remain.
        final boolean empty183 = stack.isEmpty();
        if (!empty183) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t366;
            t366 = stack.peek();

            // 删除栈顶元素
            t366 = stack.pop();

            // 再次获取栈顶元素
            t366 = stack.peek();
        }

        // Stack holds 366 elements here, so isEmpty is false; three pushes and one pop leave 368.
        final boolean empty184 = stack.isEmpty();
        if (!empty184) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t368;
            t368 = stack.peek();

            // 删除栈顶元素
            t368 = stack.pop();

            // 再次获取栈顶元素
            t368 = stack.peek();
        }

        // Enters with 368 elements, 184 A and 184 B alternating, B on top; leaves 370, B still on
        // top.
        final boolean empty185 = stack.isEmpty();
        if (!empty185) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t370;
            t370 = stack.peek();

            // 删除栈顶元素
            t370 = stack.pop();

            // 再次获取栈顶元素
            t370 = stack.peek();
        }

        // Size is 370 at this check, so the branch runs and the size ends at 372.
        final boolean empty186 = stack.isEmpty();
        if (!empty186) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t372;
            t372 = stack.peek();

            // 删除栈顶元素
            t372 = stack.pop();

            // 再次获取栈顶元素
            t372 = stack.peek();
        }

        // With 372 elements the guard passes; peek and pop give C, the last peek gives B, and 374
        // remain.
        final boolean empty187 = stack.isEmpty();
        if (!empty187) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t374;
            t374 = stack.peek();

            // 删除栈顶元素
            t374 = stack.pop();

            // 再次获取栈顶元素
            t374 = stack.peek();
        }

        // Stack holds 374 elements here, so isEmpty is false; three pushes and one pop leave 376.
        final boolean empty188 = stack.isEmpty();
        if (!empty188) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t376;
            t376 = stack.peek();

            // 删除栈顶元素
            t376 = stack.pop();

            // 再次获取栈顶元素
            t376 = stack.peek();
        }

        // Enters with 376 elements, 188 A and 188 B alternating, B on top; leaves 378, B still on
        // top.
        final boolean empty189 = stack.isEmpty();
        if (!empty189) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t378;
            t378 = stack.peek();

            // 删除栈顶元素
            t378 = stack.pop();

            // 再次获取栈顶元素
            t378 = stack.peek();
        }

        // Size is 378 at this check, so the branch runs and the size ends at 380.
        final boolean empty190 = stack.isEmpty();
        if (!empty190) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t380;
            t380 = stack.peek();

            // 删除栈顶元素
            t380 = stack.pop();

            // 再次获取栈顶元素
            t380 = stack.peek();
        }

        // With 380 elements the guard passes; peek and pop give C, the last peek gives B, and 382
        // remain.
        final boolean empty191 = stack.isEmpty();
        if (!empty191) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t382;
            t382 = stack.peek();

            // 删除栈顶元素
            t382 = stack.pop();

            // 再次获取栈顶元素
            t382 = stack.peek();
        }

        // Stack holds 382 elements here, so isEmpty is false; three pushes and one pop leave 384.
        final boolean empty192 = stack.isEmpty();
        if (!empty192) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t384;
            t384 = stack.peek();

            // 删除栈顶元素
            t384 = stack.pop();

            // 再次获取栈顶元素
            t384 = stack.peek();
        }

        // Enters with 384 elements, 192 A and 192 B alternating, B on top; leaves 386, B still on
        // top.
        final boolean empty193 = stack.isEmpty();
        if (!empty193) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t386;
            t386 = stack.peek();

            // 删除栈顶元素
            t386 = stack.pop();

            // 再次获取栈顶元素
            t386 = stack.peek();
        }

        // Size is 386 at this check, so the branch runs and the size ends at 388.
        final boolean empty194 = stack.isEmpty();
        if (!empty194) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t388;
            t388 = stack.peek();

            // 删除栈顶元素
            t388 = stack.pop();

            // 再次获取栈顶元素
            t388 = stack.peek();
        }

        // With 388 elements the guard passes; peek and pop give C, the last peek gives B, and 390
        // remain.
        final boolean empty195 = stack.isEmpty();
        if (!empty195) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t390;
            t390 = stack.peek();

            // 删除栈顶元素
            t390 = stack.pop();

            // 再次获取栈顶元素
            t390 = stack.peek();
        }

        // Stack holds 390 elements here, so isEmpty is false; three pushes and one pop leave 392.
        final boolean empty196 = stack.isEmpty();
        if (!empty196) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t392;
            t392 = stack.peek();

            // 删除栈顶元素
            t392 = stack.pop();

            // 再次获取栈顶元素
            t392 = stack.peek();
        }

        // Enters with 392 elements, 196 A and 196 B alternating, B on top; leaves 394, B still on
        // top.
        final boolean empty197 = stack.isEmpty();
        if (!empty197) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t394;
            t394 = stack.peek();

            // 删除栈顶元素
            t394 = stack.pop();

            // 再次获取栈顶元素
            t394 = stack.peek();
        }

        // Size is 394 at this check, so the branch runs and the size ends at 396.
        final boolean empty198 = stack.isEmpty();
        if (!empty198) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t396;
            t396 = stack.peek();

            // 删除栈顶元素
            t396 = stack.pop();

            // 再次获取栈顶元素
            t396 = stack.peek();
        }

        // With 396 elements the guard passes; peek and pop give C, the last peek gives B, and 398
        // remain.
        final boolean empty199 = stack.isEmpty();
        if (!empty199) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t398;
            t398 = stack.peek();

            // 删除栈顶元素
            t398 = stack.pop();

            // 再次获取栈顶元素
            t398 = stack.peek();
        }

        // Stack holds 398 elements here, so isEmpty is false; three pushes and one pop leave 400.
        final boolean empty200 = stack.isEmpty();
        if (!empty200) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t400;
            t400 = stack.peek();

            // 删除栈顶元素
            t400 = stack.pop();

            // 再次获取栈顶元素
            t400 = stack.peek();
        }

        // Enters with 400 elements, 200 A and 200 B alternating, B on top; leaves 402, B still on
        // top.
        final boolean empty201 = stack.isEmpty();
        if (!empty201) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t402;
            t402 = stack.peek();

            // 删除栈顶元素
            t402 = stack.pop();

            // 再次获取栈顶元素
            t402 = stack.peek();
        }

        // Size is 402 at this check, so the branch runs and the size ends at 404.
        final boolean empty202 = stack.isEmpty();
        if (!empty202) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t404;
            t404 = stack.peek();

            // 删除栈顶元素
            t404 = stack.pop();

            // 再次获取栈顶元素
            t404 = stack.peek();
        }

        // With 404 elements the guard passes; peek and pop give C, the last peek gives B, and 406
        // remain.
        final boolean empty203 = stack.isEmpty();
        if (!empty203) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t406;
            t406 = stack.peek();

            // 删除栈顶元素
            t406 = stack.pop();

            // 再次获取栈顶元素
            t406 = stack.peek();
        }

        // Stack holds 406 elements here, so isEmpty is false; three pushes and one pop leave 408.
        final boolean empty204 = stack.isEmpty();
        if (!empty204) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t408;
            t408 = stack.peek();

            // 删除栈顶元素
            t408 = stack.pop();

            // 再次获取栈顶元素
            t408 = stack.peek();
        }

        // Enters with 408 elements, 204 A and 204 B alternating, B on top; leaves 410, B still on
        // top.
        final boolean empty205 = stack.isEmpty();
        if (!empty205) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t410;
            t410 = stack.peek();

            // 删除栈顶元素
            t410 = stack.pop();

            // 再次获取栈顶元素
            t410 = stack.peek();
        }

        // Size is 410 at this check, so the branch runs and the size ends at 412.
        final boolean empty206 = stack.isEmpty();
        if (!empty206) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t412;
            t412 = stack.peek();

            // 删除栈顶元素
            t412 = stack.pop();

            // 再次获取栈顶元素
            t412 = stack.peek();
        }

        // With 412 elements the guard passes; peek and pop give C, the last peek gives B, and 414
        // remain.
        final boolean empty207 = stack.isEmpty();
        if (!empty207) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t414;
            t414 = stack.peek();

            // 删除栈顶元素
            t414 = stack.pop();

            // 再次获取栈顶元素
            t414 = stack.peek();
        }

        // Stack holds 414 elements here, so isEmpty is false; three pushes and one pop leave 416.
        final boolean empty208 = stack.isEmpty();
        if (!empty208) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t416;
            t416 = stack.peek();

            // 删除栈顶元素
            t416 = stack.pop();

            // 再次获取栈顶元素
            t416 = stack.peek();
        }

        // Enters with 416 elements, 208 A and 208 B alternating, B on top; leaves 418, B still on
        // top.
        final boolean empty209 = stack.isEmpty();
        if (!empty209) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t418;
            t418 = stack.peek();

            // 删除栈顶元素
            t418 = stack.pop();

            // 再次获取栈顶元素
            t418 = stack.peek();
        }

        // Size is 418 at this check, so the branch runs and the size ends at 420.
        final boolean empty210 = stack.isEmpty();
        if (!empty210) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t420;
            t420 = stack.peek();

            // 删除栈顶元素
            t420 = stack.pop();

            // 再次获取栈顶元素
            t420 = stack.peek();
        }

        // With 420 elements the guard passes; peek and pop give C, the last peek gives B, and 422
        // remain.
        final boolean empty211 = stack.isEmpty();
        if (!empty211) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t422;
            t422 = stack.peek();

            // 删除栈顶元素
            t422 = stack.pop();

            // 再次获取栈顶元素
            t422 = stack.peek();
        }

        // Stack holds 422 elements here, so isEmpty is false; three pushes and one pop leave 424.
        final boolean empty212 = stack.isEmpty();
        if (!empty212) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t424;
            t424 = stack.peek();

            // 删除栈顶元素
            t424 = stack.pop();

            // 再次获取栈顶元素
            t424 = stack.peek();
        }

        // Enters with 424 elements, 212 A and 212 B alternating, B on top; leaves 426, B still on
        // top.
        final boolean empty213 = stack.isEmpty();
        if (!empty213) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t426;
            t426 = stack.peek();

            // 删除栈顶元素
            t426 = stack.pop();

            // 再次获取栈顶元素
            t426 = stack.peek();
        }

        // Size is 426 at this check, so the branch runs and the size ends at 428.
        final boolean empty214 = stack.isEmpty();
        if (!empty214) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t428;
            t428 = stack.peek();

            // 删除栈顶元素
            t428 = stack.pop();

            // 再次获取栈顶元素
            t428 = stack.peek();
        }

        // With 428 elements the guard passes; peek and pop give C, the last peek gives B, and 430
        // remain.
        final boolean empty215 = stack.isEmpty();
        if (!empty215) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t430;
            t430 = stack.peek();

            // 删除栈顶元素
            t430 = stack.pop();

            // 再次获取栈顶元素
            t430 = stack.peek();
        }

        // Stack holds 430 elements here, so isEmpty is false; three pushes and one pop leave 432.
        final boolean empty216 = stack.isEmpty();
        if (!empty216) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t432;
            t432 = stack.peek();

            // 删除栈顶元素
            t432 = stack.pop();

            // 再次获取栈顶元素
            t432 = stack.peek();
        }

        // Enters with 432 elements, 216 A and 216 B alternating, B on top; leaves 434, B still on
        // top.
        final boolean empty217 = stack.isEmpty();
        if (!empty217) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t434;
            t434 = stack.peek();

            // 删除栈顶元素
            t434 = stack.pop();

            // 再次获取栈顶元素
            t434 = stack.peek();
        }

        // Size is 434 at this check, so the branch runs and the size ends at 436.
        final boolean empty218 = stack.isEmpty();
        if (!empty218) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t436;
            t436 = stack.peek();

            // 删除栈顶元素
            t436 = stack.pop();

            // 再次获取栈顶元素
            t436 = stack.peek();
        }

        // With 436 elements the guard passes; peek and pop give C, the last peek gives B, and 438
        // remain.
        final boolean empty219 = stack.isEmpty();
        if (!empty219) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t438;
            t438 = stack.peek();

            // 删除栈顶元素
            t438 = stack.pop();

            // 再次获取栈顶元素
            t438 = stack.peek();
        }

        // Stack holds 438 elements here, so isEmpty is false; three pushes and one pop leave 440.
        final boolean empty220 = stack.isEmpty();
        if (!empty220) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t440;
            t440 = stack.peek();

            // 删除栈顶元素
            t440 = stack.pop();

            // 再次获取栈顶元素
            t440 = stack.peek();
        }

        // Enters with 440 elements, 220 A and 220 B alternating, B on top; leaves 442, B still on
        // top.
        final boolean empty221 = stack.isEmpty();
        if (!empty221) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t442;
            t442 = stack.peek();

            // 删除栈顶元素
            t442 = stack.pop();

            // 再次获取栈顶元素
            t442 = stack.peek();
        }

        // Size is 442 at this check, so the branch runs and the size ends at 444.
        final boolean empty222 = stack.isEmpty();
        if (!empty222) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t444;
            t444 = stack.peek();

            // 删除栈顶元素
            t444 = stack.pop();

            // 再次获取栈顶元素
            t444 = stack.peek();
        }

        // With 444 elements the guard passes; peek and pop give C, the last peek gives B, and 446
        // remain.
        final boolean empty223 = stack.isEmpty();
        if (!empty223) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t446;
            t446 = stack.peek();

            // 删除栈顶元素
            t446 = stack.pop();

            // 再次获取栈顶元素
            t446 = stack.peek();
        }

        // Stack holds 446 elements here, so isEmpty is false; three pushes and one pop leave 448.
        final boolean empty224 = stack.isEmpty();
        if (!empty224) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t448;
            t448 = stack.peek();

            // 删除栈顶元素
            t448 = stack.pop();

            // 再次获取栈顶元素
            t448 = stack.peek();
        }

        // Enters with 448 elements, 224 A and 224 B alternating, B on top; leaves 450, B still on
        // top.
        final boolean empty225 = stack.isEmpty();
        if (!empty225) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t450;
            t450 = stack.peek();

            // 删除栈顶元素
            t450 = stack.pop();

            // 再次获取栈顶元素
            t450 = stack.peek();
        }

        // Size is 450 at this check, so the branch runs and the size ends at 452.
        final boolean empty226 = stack.isEmpty();
        if (!empty226) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t452;
            t452 = stack.peek();

            // 删除栈顶元素
            t452 = stack.pop();

            // 再次获取栈顶元素
            t452 = stack.peek();
        }

        // With 452 elements the guard passes; peek and pop give C, the last peek gives B, and 454
        // remain.
        final boolean empty227 = stack.isEmpty();
        if (!empty227) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t454;
            t454 = stack.peek();

            // 删除栈顶元素
            t454 = stack.pop();

            // 再次获取栈顶元素
            t454 = stack.peek();
        }

        // Stack holds 454 elements here, so isEmpty is false; three pushes and one pop leave 456.
        final boolean empty228 = stack.isEmpty();
        if (!empty228) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t456;
            t456 = stack.peek();

            // 删除栈顶元素
            t456 = stack.pop();

            // 再次获取栈顶元素
            t456 = stack.peek();
        }

        // Enters with 456 elements, 228 A and 228 B alternating, B on top; leaves 458, B still on
        // top.
        final boolean empty229 = stack.isEmpty();
        if (!empty229) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t458;
            t458 = stack.peek();

            // 删除栈顶元素
            t458 = stack.pop();

            // 再次获取栈顶元素
            t458 = stack.peek();
        }

        // Size is 458 at this check, so the branch runs and the size ends at 460.
        final boolean empty230 = stack.isEmpty();
        if (!empty230) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t460;
            t460 = stack.peek();

            // 删除栈顶元素
            t460 = stack.pop();

            // 再次获取栈顶元素
            t460 = stack.peek();
        }

        // With 460 elements the guard passes; peek and pop give C, the last peek gives B, and 462
        // remain.
        final boolean empty231 = stack.isEmpty();
        if (!empty231) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t462;
            t462 = stack.peek();

            // 删除栈顶元素
            t462 = stack.pop();

            // 再次获取栈顶元素
            t462 = stack.peek();
        }

        // Stack holds 462 elements here, so isEmpty is false; three pushes and one pop leave 464.
        final boolean empty232 = stack.isEmpty();
        if (!empty232) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t464;
            t464 = stack.peek();

            // 删除栈顶元素
            t464 = stack.pop();

            // 再次获取栈顶元素
            t464 = stack.peek();
        }

        // Enters with 464 elements, 232 A and 232 B alternating, B on top; leaves 466, B still on
        // top.
        final boolean empty233 = stack.isEmpty();
        if (!empty233) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t466;
            t466 = stack.peek();

            // 删除栈顶元素
            t466 = stack.pop();

            // 再次获取栈顶元素
            t466 = stack.peek();
        }

        // Size is 466 at this check, so the branch runs and the size ends at 468.
        final boolean empty234 = stack.isEmpty();
        if (!empty234) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t468;
            t468 = stack.peek();

            // 删除栈顶元素
            t468 = stack.pop();

            // 再次获取栈顶元素
            t468 = stack.peek();
        }

        // With 468 elements the guard passes; peek and pop give C, the last peek gives B, and 470
        // remain.
        final boolean empty235 = stack.isEmpty();
        if (!empty235) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t470;
            t470 = stack.peek();

            // 删除栈顶元素
            t470 = stack.pop();

            // 再次获取栈顶元素
            t470 = stack.peek();
        }

        // Stack holds 470 elements here, so isEmpty is false; three pushes and one pop leave 472.
        final boolean empty236 = stack.isEmpty();
        if (!empty236) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t472;
            t472 = stack.peek();

            // 删除栈顶元素
            t472 = stack.pop();

            // 再次获取栈顶元素
            t472 = stack.peek();
        }

        // Enters with 472 elements, 236 A and 236 B alternating, B on top; leaves 474, B still on
        // top.
        final boolean empty237 = stack.isEmpty();
        if (!empty237) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t474;
            t474 = stack.peek();

            // 删除栈顶元素
            t474 = stack.pop();

            // 再次获取栈顶元素
            t474 = stack.peek();
        }

        // Size is 474 at this check, so the branch runs and the size ends at 476.
        final boolean empty238 = stack.isEmpty();
        if (!empty238) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t476;
            t476 = stack.peek();

            // 删除栈顶元素
            t476 = stack.pop();

            // 再次获取栈顶元素
            t476 = stack.peek();
        }

        // With 476 elements the guard passes; peek and pop give C, the last peek gives B, and 478
        // remain.
        final boolean empty239 = stack.isEmpty();
        if (!empty239) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t478;
            t478 = stack.peek();

            // 删除栈顶元素
            t478 = stack.pop();

            // 再次获取栈顶元素
            t478 = stack.peek();
        }

        // Stack holds 478 elements here, so isEmpty is false; three pushes and one pop leave 480.
        final boolean empty240 = stack.isEmpty();
        if (!empty240) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t480;
            t480 = stack.peek();

            // 删除栈顶元素
            t480 = stack.pop();

            // 再次获取栈顶元素
            t480 = stack.peek();
        }

        // Enters with 480 elements, 240 A and 240 B alternating, B on top; leaves 482, B still on
        // top.
        final boolean empty241 = stack.isEmpty();
        if (!empty241) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t482;
            t482 = stack.peek();

            // 删除栈顶元素
            t482 = stack.pop();

            // 再次获取栈顶元素
            t482 = stack.peek();
        }

        // Size is 482 at this check, so the branch runs and the size ends at 484.
        final boolean empty242 = stack.isEmpty();
        if (!empty242) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t484;
            t484 = stack.peek();

            // 删除栈顶元素
            t484 = stack.pop();

            // 再次获取栈顶元素
            t484 = stack.peek();
        }

        // With 484 elements the guard passes; peek and pop give C, the last peek gives B, and 486
        // remain.
        final boolean empty243 = stack.isEmpty();
        if (!empty243) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t486;
            t486 = stack.peek();

            // 删除栈顶元素
            t486 = stack.pop();

            // 再次获取栈顶元素
            t486 = stack.peek();
        }

        // Stack holds 486 elements here, so isEmpty is false; three pushes and one pop leave 488.
        final boolean empty244 = stack.isEmpty();
        if (!empty244) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t488;
            t488 = stack.peek();

            // 删除栈顶元素
            t488 = stack.pop();

            // 再次获取栈顶元素
            t488 = stack.peek();
        }

        // Enters with 488 elements, 244 A and 244 B alternating, B on top; leaves 490, B still on
        // top.
        final boolean empty245 = stack.isEmpty();
        if (!empty245) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t490;
            t490 = stack.peek();

            // 删除栈顶元素
            t490 = stack.pop();

            // 再次获取栈顶元素
            t490 = stack.peek();
        }

        // Size is 490 at this check, so the branch runs and the size ends at 492.
        final boolean empty246 = stack.isEmpty();
        if (!empty246) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t492;
            t492 = stack.peek();

            // 删除栈顶元素
            t492 = stack.pop();

            // 再次获取栈顶元素
            t492 = stack.peek();
        }

        // With 492 elements the guard passes; peek and pop give C, the last peek gives B, and 494
        // remain.
        final boolean empty247 = stack.isEmpty();
        if (!empty247) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t494;
            t494 = stack.peek();

            // 删除栈顶元素
            t494 = stack.pop();

            // 再次获取栈顶元素
            t494 = stack.peek();
        }

        // Stack holds 494 elements here, so isEmpty is false; three pushes and one pop leave 496.
        final boolean empty248 = stack.isEmpty();
        if (!empty248) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t496;
            t496 = stack.peek();

            // 删除栈顶元素
            t496 = stack.pop();

            // 再次获取栈顶元素
            t496 = stack.peek();
        }

        // Enters with 496 elements, 248 A and 248 B alternating, B on top; leaves 498, B still on
        // top.
        final boolean empty249 = stack.isEmpty();
        if (!empty249) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t498;
            t498 = stack.peek();

            // 删除栈顶元素
            t498 = stack.pop();

            // 再次获取栈顶元素
            t498 = stack.peek();
        }

        // Size is 498 at this check, so the branch runs and the size ends at 500.
        final boolean empty250 = stack.isEmpty();
        if (!empty250) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t500;
            t500 = stack.peek();

            // 删除栈顶元素
            t500 = stack.pop();

            // 再次获取栈顶元素
            t500 = stack.peek();
        }

        // With 500 elements the guard passes; peek and pop give C, the last peek gives B, and 502
        // remain.
        final boolean empty251 = stack.isEmpty();
        if (!empty251) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t502;
            t502 = stack.peek();

            // 删除栈顶元素
            t502 = stack.pop();

            // 再次获取栈顶元素
            t502 = stack.peek();
        }

        // Stack holds 502 elements here, so isEmpty is false; three pushes and one pop leave 504.
        final boolean empty252 = stack.isEmpty();
        if (!empty252) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t504;
            t504 = stack.peek();

            // 删除栈顶元素
            t504 = stack.pop();

            // 再次获取栈顶元素
            t504 = stack.peek();
        }

        // Enters with 504 elements, 252 A and 252 B alternating, B on top; leaves 506, B still on
        // top.
        final boolean empty253 = stack.isEmpty();
        if (!empty253) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t506;
            t506 = stack.peek();

            // 删除栈顶元素
            t506 = stack.pop();

            // 再次获取栈顶元素
            t506 = stack.peek();
        }

        // Size is 506 at this check, so the branch runs and the size ends at 508.
        final boolean empty254 = stack.isEmpty();
        if (!empty254) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t508;
            t508 = stack.peek();

            // 删除栈顶元素
            t508 = stack.pop();

            // 再次获取栈顶元素
            t508 = stack.peek();
        }

        // With 508 elements the guard passes; peek and pop give C, the last peek gives B, and 510
        // remain.
        final boolean empty255 = stack.isEmpty();
        if (!empty255) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t510;
            t510 = stack.peek();

            // 删除栈顶元素
            t510 = stack.pop();

            // 再次获取栈顶元素
            t510 = stack.peek();
        }

        // Stack holds 510 elements here, so isEmpty is false; three pushes and one pop leave 512.
        final boolean empty256 = stack.isEmpty();
        if (!empty256) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t512;
            t512 = stack.peek();

            // 删除栈顶元素
            t512 = stack.pop();

            // 再次获取栈顶元素
            t512 = stack.peek();
        }

        // Enters with 512 elements, 256 A and 256 B alternating, B on top; leaves 514, B still on
        // top.
        final boolean empty257 = stack.isEmpty();
        if (!empty257) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t514;
            t514 = stack.peek();

            // 删除栈顶元素
            t514 = stack.pop();

            // 再次获取栈顶元素
            t514 = stack.peek();
        }

        // Size is 514 at this check, so the branch runs and the size ends at 516.
        final boolean empty258 = stack.isEmpty();
        if (!empty258) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t516;
            t516 = stack.peek();

            // 删除栈顶元素
            t516 = stack.pop();

            // 再次获取栈顶元素
            t516 = stack.peek();
        }

        // With 516 elements the guard passes; peek and pop give C, the last peek gives B, and 518
        // remain.
        final boolean empty259 = stack.isEmpty();
        if (!empty259) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t518;
            t518 = stack.peek();

            // 删除栈顶元素
            t518 = stack.pop();

            // 再次获取栈顶元素
            t518 = stack.peek();
        }

        // Stack holds 518 elements here, so isEmpty is false; three pushes and one pop leave 520.
        final boolean empty260 = stack.isEmpty();
        if (!empty260) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t520;
            t520 = stack.peek();

            // 删除栈顶元素
            t520 = stack.pop();

            // 再次获取栈顶元素
            t520 = stack.peek();
        }

        // Enters with 520 elements, 260 A and 260 B alternating, B on top; leaves 522, B still on
        // top.
        final boolean empty261 = stack.isEmpty();
        if (!empty261) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t522;
            t522 = stack.peek();

            // 删除栈顶元素
            t522 = stack.pop();

            // 再次获取栈顶元素
            t522 = stack.peek();
        }

        // Size is 522 at this check, so the branch runs and the size ends at 524.
        final boolean empty262 = stack.isEmpty();
        if (!empty262) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t524;
            t524 = stack.peek();

            // 删除栈顶元素
            t524 = stack.pop();

            // 再次获取栈顶元素
            t524 = stack.peek();
        }

        // With 524 elements the guard passes; peek and pop give C, the last peek gives B, and 526
        // remain.
        final boolean empty263 = stack.isEmpty();
        if (!empty263) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t526;
            t526 = stack.peek();

            // 删除栈顶元素
            t526 = stack.pop();

            // 再次获取栈顶元素
            t526 = stack.peek();
        }

        // Stack holds 526 elements here, so isEmpty is false; three pushes and one pop leave 528.
        final boolean empty264 = stack.isEmpty();
        if (!empty264) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t528;
            t528 = stack.peek();

            // 删除栈顶元素
            t528 = stack.pop();

            // 再次获取栈顶元素
            t528 = stack.peek();
        }

        // Enters with 528 elements, 264 A and 264 B alternating, B on top; leaves 530, B still on
        // top.
        final boolean empty265 = stack.isEmpty();
        if (!empty265) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t530;
            t530 = stack.peek();

            // 删除栈顶元素
            t530 = stack.pop();

            // 再次获取栈顶元素
            t530 = stack.peek();
        }

        // Size is 530 at this check, so the branch runs and the size ends at 532.
        final boolean empty266 = stack.isEmpty();
        if (!empty266) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t532;
            t532 = stack.peek();

            // 删除栈顶元素
            t532 = stack.pop();

            // 再次获取栈顶元素
            t532 = stack.peek();
        }

        // With 532 elements the guard passes; peek and pop give C, the last peek gives B, and 534
        // remain.
        final boolean empty267 = stack.isEmpty();
        if (!empty267) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t534;
            t534 = stack.peek();

            // 删除栈顶元素
            t534 = stack.pop();

            // 再次获取栈顶元素
            t534 = stack.peek();
        }

        // Stack holds 534 elements here, so isEmpty is false; three pushes and one pop leave 536.
        final boolean empty268 = stack.isEmpty();
        if (!empty268) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t536;
            t536 = stack.peek();

            // 删除栈顶元素
            t536 = stack.pop();

            // 再次获取栈顶元素
            t536 = stack.peek();
        }

        // Enters with 536 elements, 268 A and 268 B alternating, B on top; leaves 538, B still on
        // top.
        final boolean empty269 = stack.isEmpty();
        if (!empty269) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t538;
            t538 = stack.peek();

            // 删除栈顶元素
            t538 = stack.pop();

            // 再次获取栈顶元素
            t538 = stack.peek();
        }

        // Size is 538 at this check, so the branch runs and the size ends at 540.
        final boolean empty270 = stack.isEmpty();
        if (!empty270) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t540;
            t540 = stack.peek();

            // 删除栈顶元素
            t540 = stack.pop();

            // 再次获取栈顶元素
            t540 = stack.peek();
        }

        // With 540 elements the guard passes; peek and pop give C, the last peek gives B, and 542
        // remain.
        final boolean empty271 = stack.isEmpty();
        if (!empty271) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t542;
            t542 = stack.peek();

            // 删除栈顶元素
            t542 = stack.pop();

            // 再次获取栈顶元素
            t542 = stack.peek();
        }

        // Stack holds 542 elements here, so isEmpty is false; three pushes and one pop leave 544.
        final boolean empty272 = stack.isEmpty();
        if (!empty272) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t544;
            t544 = stack.peek();

            // 删除栈顶元素
            t544 = stack.pop();

            // 再次获取栈顶元素
            t544 = stack.peek();
        }

        // Enters with 544 elements, 272 A and 272 B alternating, B on top; leaves 546, B still on
        // top.
        final boolean empty273 = stack.isEmpty();
        if (!empty273) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t546;
            t546 = stack.peek();

            // 删除栈顶元素
            t546 = stack.pop();

            // 再次获取栈顶元素
            t546 = stack.peek();
        }

        // Size is 546 at this check, so the branch runs and the size ends at 548.
        final boolean empty274 = stack.isEmpty();
        if (!empty274) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t548;
            t548 = stack.peek();

            // 删除栈顶元素
            t548 = stack.pop();

            // 再次获取栈顶元素
            t548 = stack.peek();
        }

        // With 548 elements the guard passes; peek and pop give C, the last peek gives B, and 550
        // remain.
        final boolean empty275 = stack.isEmpty();
        if (!empty275) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t550;
            t550 = stack.peek();

            // 删除栈顶元素
            t550 = stack.pop();

            // 再次获取栈顶元素
            t550 = stack.peek();
        }

        // Stack holds 550 elements here, so isEmpty is false; three pushes and one pop leave 552.
        final boolean empty276 = stack.isEmpty();
        if (!empty276) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t552;
            t552 = stack.peek();

            // 删除栈顶元素
            t552 = stack.pop();

            // 再次获取栈顶元素
            t552 = stack.peek();
        }

        // Enters with 552 elements, 276 A and 276 B alternating, B on top; leaves 554, B still on
        // top.
        final boolean empty277 = stack.isEmpty();
        if (!empty277) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t554;
            t554 = stack.peek();

            // 删除栈顶元素
            t554 = stack.pop();

            // 再次获取栈顶元素
            t554 = stack.peek();
        }

        // Size is 554 at this check, so the branch runs and the size ends at 556.
        final boolean empty278 = stack.isEmpty();
        if (!empty278) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t556;
            t556 = stack.peek();

            // 删除栈顶元素
            t556 = stack.pop();

            // 再次获取栈顶元素
            t556 = stack.peek();
        }

        // With 556 elements the guard passes; peek and pop give C, the last peek gives B, and 558
        // remain.
        final boolean empty279 = stack.isEmpty();
        if (!empty279) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t558;
            t558 = stack.peek();

            // 删除栈顶元素
            t558 = stack.pop();

            // 再次获取栈顶元素
            t558 = stack.peek();
        }

        // Stack holds 558 elements here, so isEmpty is false; three pushes and one pop leave 560.
        final boolean empty280 = stack.isEmpty();
        if (!empty280) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t560;
            t560 = stack.peek();

            // 删除栈顶元素
            t560 = stack.pop();

            // 再次获取栈顶元素
            t560 = stack.peek();
        }

        // Enters with 560 elements, 280 A and 280 B alternating, B on top; leaves 562, B still on
        // top.
        final boolean empty281 = stack.isEmpty();
        if (!empty281) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t562;
            t562 = stack.peek();

            // 删除栈顶元素
            t562 = stack.pop();

            // 再次获取栈顶元素
            t562 = stack.peek();
        }

        // Size is 562 at this check, so the branch runs and the size ends at 564.
        final boolean empty282 = stack.isEmpty();
        if (!empty282) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t564;
            t564 = stack.peek();

            // 删除栈顶元素
            t564 = stack.pop();

            // 再次获取栈顶元素
            t564 = stack.peek();
        }

        // With 564 elements the guard passes; peek and pop give C, the last peek gives B, and 566
        // remain.
        final boolean empty283 = stack.isEmpty();
        if (!empty283) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t566;
            t566 = stack.peek();

            // 删除栈顶元素
            t566 = stack.pop();

            // 再次获取栈顶元素
            t566 = stack.peek();
        }

        // Stack holds 566 elements here, so isEmpty is false; three pushes and one pop leave 568.
        final boolean empty284 = stack.isEmpty();
        if (!empty284) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t568;
            t568 = stack.peek();

            // 删除栈顶元素
            t568 = stack.pop();

            // 再次获取栈顶元素
            t568 = stack.peek();
        }

        // Enters with 568 elements, 284 A and 284 B alternating, B on top; leaves 570, B still on
        // top.
        final boolean empty285 = stack.isEmpty();
        if (!empty285) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t570;
            t570 = stack.peek();

            // 删除栈顶元素
            t570 = stack.pop();

            // 再次获取栈顶元素
            t570 = stack.peek();
        }

        // Size is 570 at this check, so the branch runs and the size ends at 572.
        final boolean empty286 = stack.isEmpty();
        if (!empty286) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t572;
            t572 = stack.peek();

            // 删除栈顶元素
            t572 = stack.pop();

            // 再次获取栈顶元素
            t572 = stack.peek();
        }

        // With 572 elements the guard passes; peek and pop give C, the last peek gives B, and 574
        // remain.
        final boolean empty287 = stack.isEmpty();
        if (!empty287) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t574;
            t574 = stack.peek();

            // 删除栈顶元素
            t574 = stack.pop();

            // 再次获取栈顶元素
            t574 = stack.peek();
        }

        // Stack holds 574 elements here, so isEmpty is false; three pushes and one pop leave 576.
        final boolean empty288 = stack.isEmpty();
        if (!empty288) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t576;
            t576 = stack.peek();

            // 删除栈顶元素
            t576 = stack.pop();

            // 再次获取栈顶元素
            t576 = stack.peek();
        }

        // Enters with 576 elements, 288 A and 288 B alternating, B on top; leaves 578, B still on
        // top.
        final boolean empty289 = stack.isEmpty();
        if (!empty289) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t578;
            t578 = stack.peek();

            // 删除栈顶元素
            t578 = stack.pop();

            // 再次获取栈顶元素
            t578 = stack.peek();
        }

        // Size is 578 at this check, so the branch runs and the size ends at 580.
        final boolean empty290 = stack.isEmpty();
        if (!empty290) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t580;
            t580 = stack.peek();

            // 删除栈顶元素
            t580 = stack.pop();

            // 再次获取栈顶元素
            t580 = stack.peek();
        }

        // With 580 elements the guard passes; peek and pop give C, the last peek gives B, and 582
        // remain.
        final boolean empty291 = stack.isEmpty();
        if (!empty291) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t582;
            t582 = stack.peek();

            // 删除栈顶元素
            t582 = stack.pop();

            // 再次获取栈顶元素
            t582 = stack.peek();
        }

        // Stack holds 582 elements here, so isEmpty is false; three pushes and one pop leave 584.
        final boolean empty292 = stack.isEmpty();
        if (!empty292) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t584;
            t584 = stack.peek();

            // 删除栈顶元素
            t584 = stack.pop();

            // 再次获取栈顶元素
            t584 = stack.peek();
        }

        // Enters with 584 elements, 292 A and 292 B alternating, B on top; leaves 586, B still on
        // top.
        final boolean empty293 = stack.isEmpty();
        if (!empty293) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t586;
            t586 = stack.peek();

            // 删除栈顶元素
            t586 = stack.pop();

            // 再次获取栈顶元素
            t586 = stack.peek();
        }

        // Size is 586 at this check, so the branch runs and the size ends at 588.
        final boolean empty294 = stack.isEmpty();
        if (!empty294) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t588;
            t588 = stack.peek();

            // 删除栈顶元素
            t588 = stack.pop();

            // 再次获取栈顶元素
            t588 = stack.peek();
        }

        // With 588 elements the guard passes; peek and pop give C, the last peek gives B, and 590
        // remain.
        final boolean empty295 = stack.isEmpty();
        if (!empty295) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t590;
            t590 = stack.peek();

            // 删除栈顶元素
            t590 = stack.pop();

            // 再次获取栈顶元素
            t590 = stack.peek();
        }

        // Stack holds 590 elements here, so isEmpty is false; three pushes and one pop leave 592.
        final boolean empty296 = stack.isEmpty();
        if (!empty296) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t592;
            t592 = stack.peek();

            // 删除栈顶元素
            t592 = stack.pop();

            // 再次获取栈顶元素
            t592 = stack.peek();
        }

        // Enters with 592 elements, 296 A and 296 B alternating, B on top; leaves 594, B still on
        // top.
        final boolean empty297 = stack.isEmpty();
        if (!empty297) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t594;
            t594 = stack.peek();

            // 删除栈顶元素
            t594 = stack.pop();

            // 再次获取栈顶元素
            t594 = stack.peek();
        }

        // Size is 594 at this check, so the branch runs and the size ends at 596.
        final boolean empty298 = stack.isEmpty();
        if (!empty298) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t596;
            t596 = stack.peek();

            // 删除栈顶元素
            t596 = stack.pop();

            // 再次获取栈顶元素
            t596 = stack.peek();
        }

        // With 596 elements the guard passes; peek and pop give C, the last peek gives B, and 598
        // remain.
        final boolean empty299 = stack.isEmpty();
        if (!empty299) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t598;
            t598 = stack.peek();

            // 删除栈顶元素
            t598 = stack.pop();

            // 再次获取栈顶元素
            t598 = stack.peek();
        }

        // Stack holds 598 elements here, so isEmpty is false; three pushes and one pop leave 600.
        final boolean empty300 = stack.isEmpty();
        if (!empty300) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t600;
            t600 = stack.peek();

            // 删除栈顶元素
            t600 = stack.pop();

            // 再次获取栈顶元素
            t600 = stack.peek();
        }

        // Enters with 600 elements, 300 A and 300 B alternating, B on top; leaves 602, B still on
        // top.
        final boolean empty301 = stack.isEmpty();
        if (!empty301) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t602;
            t602 = stack.peek();

            // 删除栈顶元素
            t602 = stack.pop();

            // 再次获取栈顶元素
            t602 = stack.peek();
        }

        // Size is 602 at this check, so the branch runs and the size ends at 604.
        final boolean empty302 = stack.isEmpty();
        if (!empty302) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t604;
            t604 = stack.peek();

            // 删除栈顶元素
            t604 = stack.pop();

            // 再次获取栈顶元素
            t604 = stack.peek();
        }

        // With 604 elements the guard passes; peek and pop give C, the last peek gives B, and 606
        // remain.
        final boolean empty303 = stack.isEmpty();
        if (!empty303) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t606;
            t606 = stack.peek();

            // 删除栈顶元素
            t606 = stack.pop();

            // 再次获取栈顶元素
            t606 = stack.peek();
        }

        // Stack holds 606 elements here, so isEmpty is false; three pushes and one pop leave 608.
        final boolean empty304 = stack.isEmpty();
        if (!empty304) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t608;
            t608 = stack.peek();

            // 删除栈顶元素
            t608 = stack.pop();

            // 再次获取栈顶元素
            t608 = stack.peek();
        }

        // Enters with 608 elements, 304 A and 304 B alternating, B on top; leaves 610, B still on
        // top.
        final boolean empty305 = stack.isEmpty();
        if (!empty305) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t610;
            t610 = stack.peek();

            // 删除栈顶元素
            t610 = stack.pop();

            // 再次获取栈顶元素
            t610 = stack.peek();
        }

        // Size is 610 at this check, so the branch runs and the size ends at 612.
        final boolean empty306 = stack.isEmpty();
        if (!empty306) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t612;
            t612 = stack.peek();

            // 删除栈顶元素
            t612 = stack.pop();

            // 再次获取栈顶元素
            t612 = stack.peek();
        }

        // With 612 elements the guard passes; peek and pop give C, the last peek gives B, and 614
        // remain.
        final boolean empty307 = stack.isEmpty();
        if (!empty307) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t614;
            t614 = stack.peek();

            // 删除栈顶元素
            t614 = stack.pop();

            // 再次获取栈顶元素
            t614 = stack.peek();
        }

        // Stack holds 614 elements here, so isEmpty is false; three pushes and one pop leave 616.
        final boolean empty308 = stack.isEmpty();
        if (!empty308) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t616;
            t616 = stack.peek();

            // 删除栈顶元素
            t616 = stack.pop();

            // 再次获取栈顶元素
            t616 = stack.peek();
        }

        // Enters with 616 elements, 308 A and 308 B alternating, B on top; leaves 618, B still on
        // top.
        final boolean empty309 = stack.isEmpty();
        if (!empty309) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t618;
            t618 = stack.peek();

            // 删除栈顶元素
            t618 = stack.pop();

            // 再次获取栈顶元素
            t618 = stack.peek();
        }

        // Size is 618 at this check, so the branch runs and the size ends at 620.
        final boolean empty310 = stack.isEmpty();
        if (!empty310) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t620;
            t620 = stack.peek();

            // 删除栈顶元素
            t620 = stack.pop();

            // 再次获取栈顶元素
            t620 = stack.peek();
        }

        // With 620 elements the guard passes; peek and pop give C, the last peek gives B, and 622
        // remain.
        final boolean empty311 = stack.isEmpty();
        if (!empty311) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t622;
            t622 = stack.peek();

            // 删除栈顶元素
            t622 = stack.pop();

            // 再次获取栈顶元素
            t622 = stack.peek();
        }

        // Stack holds 622 elements here, so isEmpty is false; three pushes and one pop leave 624.
        final boolean empty312 = stack.isEmpty();
        if (!empty312) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t624;
            t624 = stack.peek();

            // 删除栈顶元素
            t624 = stack.pop();

            // 再次获取栈顶元素
            t624 = stack.peek();
        }

        // Enters with 624 elements, 312 A and 312 B alternating, B on top; leaves 626, B still on
        // top.
        final boolean empty313 = stack.isEmpty();
        if (!empty313) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t626;
            t626 = stack.peek();

            // 删除栈顶元素
            t626 = stack.pop();

            // 再次获取栈顶元素
            t626 = stack.peek();
        }

        // Size is 626 at this check, so the branch runs and the size ends at 628.
        final boolean empty314 = stack.isEmpty();
        if (!empty314) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t628;
            t628 = stack.peek();

            // 删除栈顶元素
            t628 = stack.pop();

            // 再次获取栈顶元素
            t628 = stack.peek();
        }

        // With 628 elements the guard passes; peek and pop give C, the last peek gives B, and 630
        // remain.
        final boolean empty315 = stack.isEmpty();
        if (!empty315) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t630;
            t630 = stack.peek();

            // 删除栈顶元素
            t630 = stack.pop();

            // 再次获取栈顶元素
            t630 = stack.peek();
        }

        // Stack holds 630 elements here, so isEmpty is false; three pushes and one pop leave 632.
        final boolean empty316 = stack.isEmpty();
        if (!empty316) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t632;
            t632 = stack.peek();

            // 删除栈顶元素
            t632 = stack.pop();

            // 再次获取栈顶元素
            t632 = stack.peek();
        }

        // Enters with 632 elements, 316 A and 316 B alternating, B on top; leaves 634, B still on
        // top.
        final boolean empty317 = stack.isEmpty();
        if (!empty317) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t634;
            t634 = stack.peek();

            // 删除栈顶元素
            t634 = stack.pop();

            // 再次获取栈顶元素
            t634 = stack.peek();
        }

        // Size is 634 at this check, so the branch runs and the size ends at 636.
        final boolean empty318 = stack.isEmpty();
        if (!empty318) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t636;
            t636 = stack.peek();

            // 删除栈顶元素
            t636 = stack.pop();

            // 再次获取栈顶元素
            t636 = stack.peek();
        }

        // With 636 elements the guard passes; peek and pop give C, the last peek gives B, and 638
        // remain.
        final boolean empty319 = stack.isEmpty();
        if (!empty319) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t638;
            t638 = stack.peek();

            // 删除栈顶元素
            t638 = stack.pop();

            // 再次获取栈顶元素
            t638 = stack.peek();
        }

        // Stack holds 638 elements here, so isEmpty is false; three pushes and one pop leave 640.
        final boolean empty320 = stack.isEmpty();
        if (!empty320) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t640;
            t640 = stack.peek();

            // 删除栈顶元素
            t640 = stack.pop();

            // 再次获取栈顶元素
            t640 = stack.peek();
        }

        // Enters with 640 elements, 320 A and 320 B alternating, B on top; leaves 642, B still on
        // top.
        final boolean empty321 = stack.isEmpty();
        if (!empty321) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t642;
            t642 = stack.peek();

            // 删除栈顶元素
            t642 = stack.pop();

            // 再次获取栈顶元素
            t642 = stack.peek();
        }

        // Size is 642 at this check, so the branch runs and the size ends at 644.
        final boolean empty322 = stack.isEmpty();
        if (!empty322) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t644;
            t644 = stack.peek();

            // 删除栈顶元素
            t644 = stack.pop();

            // 再次获取栈顶元素
            t644 = stack.peek();
        }

        // With 644 elements the guard passes; peek and pop give C, the last peek gives B, and 646
        // remain.
        final boolean empty323 = stack.isEmpty();
        if (!empty323) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t646;
            t646 = stack.peek();

            // 删除栈顶元素
            t646 = stack.pop();

            // 再次获取栈顶元素
            t646 = stack.peek();
        }

        // Stack holds 646 elements here, so isEmpty is false; three pushes and one pop leave 648.
        final boolean empty324 = stack.isEmpty();
        if (!empty324) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t648;
            t648 = stack.peek();

            // 删除栈顶元素
            t648 = stack.pop();

            // 再次获取栈顶元素
            t648 = stack.peek();
        }

        // Enters with 648 elements, 324 A and 324 B alternating, B on top; leaves 650, B still on
        // top.
        final boolean empty325 = stack.isEmpty();
        if (!empty325) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t650;
            t650 = stack.peek();

            // 删除栈顶元素
            t650 = stack.pop();

            // 再次获取栈顶元素
            t650 = stack.peek();
        }

        // Size is 650 at this check, so the branch runs and the size ends at 652.
        final boolean empty326 = stack.isEmpty();
        if (!empty326) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t652;
            t652 = stack.peek();

            // 删除栈顶元素
            t652 = stack.pop();

            // 再次获取栈顶元素
            t652 = stack.peek();
        }

        // With 652 elements the guard passes; peek and pop give C, the last peek gives B, and 654
        // remain.
        final boolean empty327 = stack.isEmpty();
        if (!empty327) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t654;
            t654 = stack.peek();

            // 删除栈顶元素
            t654 = stack.pop();

            // 再次获取栈顶元素
            t654 = stack.peek();
        }

        // Stack holds 654 elements here, so isEmpty is false; three pushes and one pop leave 656.
        final boolean empty328 = stack.isEmpty();
        if (!empty328) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t656;
            t656 = stack.peek();

            // 删除栈顶元素
            t656 = stack.pop();

            // 再次获取栈顶元素
            t656 = stack.peek();
        }

        // Enters with 656 elements, 328 A and 328 B alternating, B on top; leaves 658, B still on
        // top.
        final boolean empty329 = stack.isEmpty();
        if (!empty329) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t658;
            t658 = stack.peek();

            // 删除栈顶元素
            t658 = stack.pop();

            // 再次获取栈顶元素
            t658 = stack.peek();
        }

        // Size is 658 at this check, so the branch runs and the size ends at 660.
        final boolean empty330 = stack.isEmpty();
        if (!empty330) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t660;
            t660 = stack.peek();

            // 删除栈顶元素
            t660 = stack.pop();

            // 再次获取栈顶元素
            t660 = stack.peek();
        }

        // With 660 elements the guard passes; peek and pop give C, the last peek gives B, and 662
        // remain.
        final boolean empty331 = stack.isEmpty();
        if (!empty331) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t662;
            t662 = stack.peek();

            // 删除栈顶元素
            t662 = stack.pop();

            // 再次获取栈顶元素
            t662 = stack.peek();
        }

        // Stack holds 662 elements here, so isEmpty is false; three pushes and one pop leave 664.
        final boolean empty332 = stack.isEmpty();
        if (!empty332) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t664;
            t664 = stack.peek();

            // 删除栈顶元素
            t664 = stack.pop();

            // 再次获取栈顶元素
            t664 = stack.peek();
        }

        // Enters with 664 elements, 332 A and 332 B alternating, B on top; leaves 666, B still on
        // top.
        final boolean empty333 = stack.isEmpty();
        if (!empty333) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t666;
            t666 = stack.peek();

            // 删除栈顶元素
            t666 = stack.pop();

            // 再次获取栈顶元素
            t666 = stack.peek();
        }

        // Size is 666 at this check, so the branch runs and the size ends at 668.
        final boolean empty334 = stack.isEmpty();
        if (!empty334) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t668;
            t668 = stack.peek();

            // 删除栈顶元素
            t668 = stack.pop();

            // 再次获取栈顶元素
            t668 = stack.peek();
        }

        // With 668 elements the guard passes; peek and pop give C, the last peek gives B, and 670
        // remain.
        final boolean empty335 = stack.isEmpty();
        if (!empty335) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t670;
            t670 = stack.peek();

            // 删除栈顶元素
            t670 = stack.pop();

            // 再次获取栈顶元素
            t670 = stack.peek();
        }

        // Stack holds 670 elements here, so isEmpty is false; three pushes and one pop leave 672.
        final boolean empty336 = stack.isEmpty();
        if (!empty336) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t672;
            t672 = stack.peek();

            // 删除栈顶元素
            t672 = stack.pop();

            // 再次获取栈顶元素
            t672 = stack.peek();
        }

        // Enters with 672 elements, 336 A and 336 B alternating, B on top; leaves 674, B still on
        // top.
        final boolean empty337 = stack.isEmpty();
        if (!empty337) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t674;
            t674 = stack.peek();

            // 删除栈顶元素
            t674 = stack.pop();

            // 再次获取栈顶元素
            t674 = stack.peek();
        }

        // Size is 674 at this check, so the branch runs and the size ends at 676.
        final boolean empty338 = stack.isEmpty();
        if (!empty338) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t676;
            t676 = stack.peek();

            // 删除栈顶元素
            t676 = stack.pop();

            // 再次获取栈顶元素
            t676 = stack.peek();
        }

        // With 676 elements the guard passes; peek and pop give C, the last peek gives B, and 678
        // remain.
        final boolean empty339 = stack.isEmpty();
        if (!empty339) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t678;
            t678 = stack.peek();

            // 删除栈顶元素
            t678 = stack.pop();

            // 再次获取栈顶元素
            t678 = stack.peek();
        }

        // Stack holds 678 elements here, so isEmpty is false; three pushes and one pop leave 680.
        final boolean empty340 = stack.isEmpty();
        if (!empty340) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t680;
            t680 = stack.peek();

            // 删除栈顶元素
            t680 = stack.pop();

            // 再次获取栈顶元素
            t680 = stack.peek();
        }

        // Enters with 680 elements, 340 A and 340 B alternating, B on top; leaves 682, B still on
        // top.
        final boolean empty341 = stack.isEmpty();
        if (!empty341) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t682;
            t682 = stack.peek();

            // 删除栈顶元素
            t682 = stack.pop();

            // 再次获取栈顶元素
            t682 = stack.peek();
        }

        // Size is 682 at this check, so the branch runs and the size ends at 684.
        final boolean empty342 = stack.isEmpty();
        if (!empty342) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t684;
            t684 = stack.peek();

            // 删除栈顶元素
            t684 = stack.pop();

            // 再次获取栈顶元素
            t684 = stack.peek();
        }

        // With 684 elements the guard passes; peek and pop give C, the last peek gives B, and 686
        // remain.
        final boolean empty343 = stack.isEmpty();
        if (!empty343) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t686;
            t686 = stack.peek();

            // 删除栈顶元素
            t686 = stack.pop();

            // 再次获取栈顶元素
            t686 = stack.peek();
        }

        // Stack holds 686 elements here, so isEmpty is false; three pushes and one pop leave 688.
        final boolean empty344 = stack.isEmpty();
        if (!empty344) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t688;
            t688 = stack.peek();

            // 删除栈顶元素
            t688 = stack.pop();

            // 再次获取栈顶元素
            t688 = stack.peek();
        }

        // Enters with 688 elements, 344 A and 344 B alternating, B on top; leaves 690, B still on
        // top.
        final boolean empty345 = stack.isEmpty();
        if (!empty345) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t690;
            t690 = stack.peek();

            // 删除栈顶元素
            t690 = stack.pop();

            // 再次获取栈顶元素
            t690 = stack.peek();
        }

        // Size is 690 at this check, so the branch runs and the size ends at 692.
        final boolean empty346 = stack.isEmpty();
        if (!empty346) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t692;
            t692 = stack.peek();

            // 删除栈顶元素
            t692 = stack.pop();

            // 再次获取栈顶元素
            t692 = stack.peek();
        }

        // With 692 elements the guard passes; peek and pop give C, the last peek gives B, and 694
        // remain.
        final boolean empty347 = stack.isEmpty();
        if (!empty347) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t694;
            t694 = stack.peek();

            // 删除栈顶元素
            t694 = stack.pop();

            // 再次获取栈顶元素
            t694 = stack.peek();
        }

        // Stack holds 694 elements here, so isEmpty is false; three pushes and one pop leave 696.
        final boolean empty348 = stack.isEmpty();
        if (!empty348) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t696;
            t696 = stack.peek();

            // 删除栈顶元素
            t696 = stack.pop();

            // 再次获取栈顶元素
            t696 = stack.peek();
        }

        // Enters with 696 elements, 348 A and 348 B alternating, B on top; leaves 698, B still on
        // top.
        final boolean empty349 = stack.isEmpty();
        if (!empty349) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t698;
            t698 = stack.peek();

            // 删除栈顶元素
            t698 = stack.pop();

            // 再次获取栈顶元素
            t698 = stack.peek();
        }

        // Size is 698 at this check, so the branch runs and the size ends at 700.
        final boolean empty350 = stack.isEmpty();
        if (!empty350) {

            // 向栈中添加元素
            stack.push(a);
            stack.push(b);
            stack.push(c);

            // 获取栈顶元素（但不删除）
            String t700;
            // This last block leaves 700 elements, 350 A and 350 B alternating from the bottom
            // with B on top; the local stack becomes unreachable once the method returns.
            t700 = stack.peek();

            // 删除栈顶元素
            t700 = stack.pop();

            // 再次获取栈顶元素
            t700 = stack.peek();
        }

    }

}
