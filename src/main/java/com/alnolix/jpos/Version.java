package com.alnolix.jpos;

import com.alnolix.util.IngenicoUtility;

/**
 * Version Class for Implementation of the JavaPOS Standard
 */
public final class Version {

	private static final String JPOS_IMPL_VERSION_DESCRIPTION_STRING = "Ingenico JavaPOS implementation version:";
	private static final String JPOS_IMPL_VERSION_NUMBER_STRING = "1.13.501.0001";
	/**
	 * The full string is the description, a space, then the number.
	 */
	private static final String JPOS_IMPL_VERSION_STRING = JPOS_IMPL_VERSION_DESCRIPTION_STRING + " "
			+ JPOS_IMPL_VERSION_NUMBER_STRING;
	/**
	 * The dotted number is split into four parts: major, minor, release and build, read by index
	 * below. Every part must stay a plain decimal integer, or Integer.valueOf throws.
	 */
	private static final String JPOS_IMPL_VERSION_NUMBER_STRING_ARRAY[] = IngenicoUtility.split(
			JPOS_IMPL_VERSION_NUMBER_STRING, ".", "");

	/**
	 * The main routine for printing the Version text string
	 * 
	 * @param args
	 *            unused
	 */
	public static void main(String args[]) {
		// This prints the description twice, because JPOS_IMPL_VERSION_STRING already begins with
		// it.
		System.out.println(JPOS_IMPL_VERSION_DESCRIPTION_STRING + " " + JPOS_IMPL_VERSION_STRING);
	}

	/**
	 * Return Full Version String
	 * 
	 * @return The Full Version String
	 */
	public static String getVersionString() {
		return JPOS_IMPL_VERSION_STRING;
	}

	/**
	 * Return JavaPOS Version number Description String
	 * 
	 * @return The number Description String.
	 */
	public static String getImplVersionDescriptionString() {
		return JPOS_IMPL_VERSION_DESCRIPTION_STRING;
	}

	/**
	 * The implementation version number string.
	 * 
	 * @return The version number string.
	 */
	public static String getImplVersionNumberString() {
		return JPOS_IMPL_VERSION_NUMBER_STRING;
	}

	/**
	 * The implementation version number string split into a string array.
	 * 
	 * @return The version number string array.
	 */
	public static String[] getImplVersionNumberStringArray() {
		return JPOS_IMPL_VERSION_NUMBER_STRING_ARRAY;
	}

	/**
	 * Get the (major) portion of the version of the JavaPOS Service implemented by this Driver.
	 * 
	 * @return A number that represents the major version of the JavaPOS Service.
	 */
	public static int getServiceVersionMajor() {
		return Integer.valueOf(getImplVersionNumberStringArray()[0]);
	}

	/**
	 * Get the (minor) portion of the version of the JavaPOS Service implemented by this Driver.
	 * 
	 * @return A number that represents the minor version of the JavaPOS Service.
	 */
	public static int getServiceVersionMinor() {
		return Integer.valueOf(getImplVersionNumberStringArray()[1]);
	}

	/**
	 * Get the (release) portion of the version of the JavaPOS Service implemented by this Driver.
	 * 
	 * @return A number that represents the release version of the JavaPOS Service.
	 */
	public static int getServiceVersionRelease() {
		return Integer.valueOf(getImplVersionNumberStringArray()[2]);
	}

	/**
	 * Get the (build) portion of the version of the JavaPOS Service implemented by this Driver.
	 * 
	 * @return A number that represents the build version of the JavaPOS Service.
	 */
	public static int getServiceVersionBuild() {
		return Integer.valueOf(getImplVersionNumberStringArray()[3]);
	}

	/**
	 * Get the XXXYYYZZZ Version numeric value where X is the major version, Y is the minor version and Z is the
	 * release version of the JavaPOS Service implemented by this Driver.
	 * 
	 * @return A number that represents the major version+minor version+release version of the JavaPOS Service.
	 */
	public static int getServiceVersionMajorMinorRelease() {
		// Minor and release each get three decimal digits, so each must stay below 1000 to avoid
		// overlapping the part above. For example, 1.13.501 gives 1013501.
		return (getServiceVersionMajor() * 1000000) + (getServiceVersionMinor() * 1000) + getServiceVersionRelease();
	}
}
