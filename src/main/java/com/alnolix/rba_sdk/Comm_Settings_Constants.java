package com.alnolix.rba_sdk;

/**
 * Communication settings constants of the SDK
 *
 * The Integers values of the readers communication settings
 *
 */
public class Comm_Settings_Constants {

    // Interface
    /// Supporting TCPIP interface connection for Ethernet and Wi-Fi.
    public static final int TCPIP_INTERFACE = 0x00;
    /// Supporting serial interface connection for COM ports.
    public static final int SERIAL_INTERFACE = 0x01;
    /// Supporting USB HID interface connection.
    public static final int USB_HID_INTERFACE = 0x02;
    /// Supporting Bluetooth serial interface connection for COM ports.
    public static final int BLUETOOTH_INTERFACE = 0x03;
    /// Supporting TCPIP with SSL interface connection for Ethernet and Wi-Fi.
    public static final int SSL_TCPIP_INTERFACE = 0x05;
    /// Supporting interface connection for USB native communication.
    public static final int USB_CDC_INTERFACE = 0x06;
    /// Mock implementation (tcp) for the SDK.
    public static final int MOCK_INTERFACE = 0x07;
    /// Common Usb interface
    public static int USB_INTERFACE = 0x08;

    // BaudRate
    /// Baudrate 19200
    public static final int BaudRate_19200 = 19200;
    /// Baudrate 38400
    public static final int BaudRate_38400 = 38400;
    /// Baudrate 57600
    public static final int BaudRate_57600 = 57600;
    /// Baudrate 115200
    public static final int BaudRate_115200 = 115200;

    // Data bits
    /// Data bits 7
    public static final int DataBits7 = 7;
    /// Data bits 8
    public static final int DataBits8 = 8;

    // Parity
    /// Parity none
    public static final int ParityNone = 0;
    /// Parity odd
    public static final int ParityOdd = 1;
    /// Parity even
    public static final int ParityEven = 2;

    // Stop bits
    /// Stop bits 1
    public static final int StopBits1 = 0x01;
    /// Stop bits 2
    public static final int StopBits2 = 0x02;

    // Flow control
    /// Flow control none
    public static final int FlowCtrl_None = 0;
    /// Flow control Xon - Xoff
    public static final int FlowCtrl_Xon_Xoff = 1;
    /// Flow control HW
    public static final int FlowCtrl_HW = 2;

    // Auto detect USB/BT
    /// Auto-detect Bluetooth/USB address ON
    public static final int AutoDetect_ON = 1;
    /// Auto-detect Bluetooth/USB address OFF
    public static final int AutoDetect_OFF = 0;
}
