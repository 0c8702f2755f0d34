package com.alnolix.jpos;

/**
 * DeviceStatus description
 *
 * Interface holds Constants that define DeviceStatus.
 *
 */
public interface DeviceStatusEventConst
{
   /**
    * The event codes are not contiguous, going from 2001 to 2003.
    */
   final static int DSEC_DEVICE_ATTACHED      = 2001;
   final static int DSEC_DEVICE_UNATTACHED     = 2003;
}
