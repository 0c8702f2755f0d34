// Stand-in for the VR7000 variant of the external serial-port driver, which ProcessUart uses when ExternalClass finds
// it: the serialPort stand-in over gnu.io as it is.
package com.pax.poslink;

public class serialPort_VR7000 extends serialPort {
}
