/*
 * Bounded stack over a LinkedList whose methods all synchronize on the instance, so a caller can
 * also lock the stack to read several elements as one consistent view.
 */
package kd.opmc.pbs.common.utils;

import java.util.LinkedList;

/**
 * Bounded stack: index 0 is the newest element; pushing onto a full stack drops the oldest.
 */
public class WorkFlowStack<T> {

    private final LinkedList<T> elements = new LinkedList<>();

    private final int maxSize;

    public WorkFlowStack(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized void push(T element) {
        // With maxSize 5, a sixth push lands at index 0 and the element pushed first is removed.
        elements.addFirst(element);
        if (elements.size() > maxSize) {
            elements.removeLast();
        }
    }

    public synchronized T peek() {
        return elements.peekFirst();
    }

    public synchronized T get(int index) {
        return elements.get(index);
    }

    public synchronized int getSize() {
        return elements.size();
    }

    public synchronized boolean isEmpty() {
        return elements.isEmpty();
    }
}
