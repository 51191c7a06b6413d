/*
 * Pairs two nullable Long ids for one user entry and prints them as JSON-like text.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;

public class FlowUserBo implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private Long depempId;
	
	private Long userId;

	public Long getDepempId() {
		return depempId;
	}

	public void setDepempId(Long depempId) {
		this.depempId = depempId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("{");
		sb.append(" \"depempId\":").append(parse(depempId));
		sb.append(", \"userId\":").append(parse(userId));
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Maps a null id to 0L only for printing, so a missing id and a real 0 look the same in the
	 * text while the field stays null.
	 */
	private Long parse(Long str) {
		if (null==str) {
			return 0L;
		}
		return str;
	}
}
