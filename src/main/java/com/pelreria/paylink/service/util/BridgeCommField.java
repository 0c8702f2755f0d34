package com.pelreria.paylink.service.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom fields stored with a merchant account, each with the name it is stored under and the group
 * it belongs to.
 */
public enum BridgeCommField {
	BCMA_MERCHANT_NAME("MerchantName", "User"),
	BCMA_MERCHANTCODE("MerchantCode", "User"),
	/**
	 * get() returns constants in declaration order, so their order here sets the order of its
	 * result.
	 */
	BCMA_MERCHANTACCOUNT_CODE("MerchantAccountCode", "User");

	private final String name;
	private final String group;

	BridgeCommField(String name, String group) {
		this.name = name;
		this.group = group;
	}

	public String getName() {
		return name;
	}

	/**
	 * The fields of the given group, in declaration order.
	 */
	public static List<BridgeCommField> get(String group) {
		List<BridgeCommField> fields = new ArrayList<>();
		for (BridgeCommField field : values()) {
			// A null group matches nothing. All three constants are "User", so get("User") returns
			// them all and any other group gives an empty list.
			if (field.group.equals(group)) {
				fields.add(field);
			}
		}
		return fields;
	}
}
