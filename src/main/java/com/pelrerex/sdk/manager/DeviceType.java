package com.pelrerex.sdk.manager;

/**
 * Device models the SDK configures. Callers name a model by its short type code (getType), and
 * getDeviceType maps the code back.
 */
public enum DeviceType {
	DEVICE_TYPE_NOX_2W(0x0001),
	DEVICE_TYPE_EW201W(0x0002),
	DEVICE_TYPE_M600(0x0003),
	DEVICE_TYPE_M800(0x0004),
	DEVICE_TYPE_BM8701_2(0x0005),
	DEVICE_TYPE_BG001A(0x0006),
	DEVICE_TYPE_M8701W(0x0007),
	DEVICE_TYPE_SDC100(0x0008),
	DEVICE_TYPE_M901L(0x0009),
	DEVICE_TYPE_BM8701(0x000a),
	DEVICE_TYPE_FH601W(0x000b),
	DEVICE_TYPE_SM100(0x000c),
	DEVICE_TYPE_SM200(0x000d),
	DEVICE_TYPE_SM300(0x000e),
	DEVICE_TYPE_Z3(0x000f),
	DEVICE_TYPE_Z4_TWB(0x0010),
	DEVICE_TYPE_Z4_TWP(0x0011),
	DEVICE_TYPE_Z400TWP_2(0x0012),
	DEVICE_TYPE_Z400TWP_3(0x0013),
	DEVICE_TYPE_SN913E(0x0014),
	DEVICE_TYPE_NOX_SAW(0x0015),
	DEVICE_TYPE_EW202W(0x0016),
	DEVICE_TYPE_BG002(0x0017);

	private final short type;

	DeviceType(int type) {
		this.type = (short) type;
	}

	public short getType() {
		return type;
	}

	/**
	 * Returns the model with this type code, or null for an unknown code.
	 */
	public static DeviceType getDeviceType(short type) {
		for (DeviceType dt : values()) {
			if (dt.type == type) {
				return dt;
			}
		}
		return null;
	}

	public static boolean isNox2W(DeviceType dt) {
		return dt == DEVICE_TYPE_NOX_2W;
	}

	public static boolean isNoxSAW(DeviceType dt) {
		return dt == DEVICE_TYPE_NOX_SAW;
	}

	public static boolean isEW201W(DeviceType dt) {
		return dt == DEVICE_TYPE_EW201W;
	}

	public static boolean isEW202W(DeviceType dt) {
		return dt == DEVICE_TYPE_EW202W;
	}

	public static boolean isM600(DeviceType dt) {
		return dt == DEVICE_TYPE_M600;
	}

	public static boolean isM800(DeviceType dt) {
		return dt == DEVICE_TYPE_M800;
	}

	public static boolean isM8701W(DeviceType dt) {
		return dt == DEVICE_TYPE_M8701W;
	}

	public static boolean isM901L(DeviceType dt) {
		return dt == DEVICE_TYPE_M901L;
	}

	/**
	 * Only BM8701 itself: BM8701_2 has its own server layout (isBM8701_2).
	 */
	public static boolean isBM8701(DeviceType dt) {
		return dt == DEVICE_TYPE_BM8701;
	}

	public static boolean isBM8701_2(DeviceType dt) {
		return dt == DEVICE_TYPE_BM8701_2;
	}

	public static boolean isBG001A(DeviceType dt) {
		return dt == DEVICE_TYPE_BG001A;
	}

	public static boolean isBG002(DeviceType dt) {
		return dt == DEVICE_TYPE_BG002;
	}

	public static boolean isFH601W(DeviceType dt) {
		return dt == DEVICE_TYPE_FH601W;
	}

	public static boolean isSN913E(DeviceType dt) {
		return dt == DEVICE_TYPE_SN913E;
	}

	/**
	 * Z4 TWB and TWP. The Z400TWP models are told apart on their own (isZ400TWP3).
	 */
	public static boolean isZ4TW(DeviceType dt) {
		return dt == DEVICE_TYPE_Z4_TWB || dt == DEVICE_TYPE_Z4_TWP;
	}

	public static boolean isZ4TWB(DeviceType dt) {
		return dt == DEVICE_TYPE_Z4_TWB;
	}

	public static boolean isZ400TWP3(DeviceType dt) {
		return dt == DEVICE_TYPE_Z400TWP_3;
	}
}
