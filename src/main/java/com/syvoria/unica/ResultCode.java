/*
 * Pairs each named result outcome with a fixed integer, and fromCode turns an integer back into
 * its constant.
 */
package com.syvoria.unica;

enum ResultCode {
	RES_OK(0),
	RES_ERROR(1),
	RES_NO_CONNECTION(2),
	RES_CANT_CONNECT(3),
	RES_ALREADY_CONNECTED(4),
	RES_ALREADY_DISCONNECTED(5),
	RES_INTERFACE_UNK(6),
	RES_TIMEOUT(7),
	RES_ACCESS_DENIED(8),
	RES_NETWORK_UNREACHABLE(9),
	RES_NO_ROUTE_TO_HOST(10),
	RES_ERR_NO_MSG(11);

	private final int code;

	ResultCode(final int newCode) {
		code = newCode;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Linear scan over every constant; an unmatched code such as 12 returns null, so callers must
	 * check.
	 */
	static ResultCode fromCode(final int code) {
		for (final ResultCode value : ResultCode.values()) {
			if (value.getCode() == code) {
				return value;
			}
		}
		return null;
	}
}
