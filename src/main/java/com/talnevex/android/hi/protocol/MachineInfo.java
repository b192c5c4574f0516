package com.talnevex.android.hi.protocol;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class MachineInfo {

    /**
     * Leaves machineName null, which buildMachineInfo cannot pad.
     */
    public MachineInfo() {
    }

    /**
     * Layout: name 0 to 18, enabled 19, then big-endian manager code, security code, pass code and
     * the administrator, technician and loader passwords in 20 to 39, serial 40 to 49 and firmware
     * 50 to 59. At least 40 bytes are required; missing bytes up to 60 come back as zeros.
     */
    public MachineInfo(final byte[] payload) {
        byte[] splice = Arrays.copyOfRange(payload, 0, 19);
        this.machineName = new String(splice);

        this.enabled = payload[19] == 1;

        byte[] numbers = Arrays.copyOfRange(payload, 20, 40);
        ByteBuffer buffer = ByteBuffer.wrap(numbers);
        this.managerCode = buffer.getInt();
        // getShort sign-extends, so 0xFFFF reads as -1.
        this.securityCode = buffer.getShort();
        this.passCode = buffer.getShort();
        this.administratorPassword = buffer.getInt();
        this.technicianPassword = buffer.getInt();
        this.loaderPassword = buffer.getInt();

        splice = Arrays.copyOfRange(payload, 40, 50);
        this.serial = new String(splice);

        splice = Arrays.copyOfRange(payload, 50, 60);
        this.firmware = new String(splice);

    }

    public String machineName;
    public boolean enabled;
    public int managerCode;
    public int securityCode;
    public int passCode;
    public int administratorPassword;
    public int technicianPassword;
    public int loaderPassword;
    public String serial = "";
    public String firmware = "";
}
