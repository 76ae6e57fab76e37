/*
 * Holds one parameter identified by a mode byte and a pid byte, with its description and unit.
 * value, timestamp and payload are left at their defaults by the constructor. toString puts mode,
 * pid, description and unit on one line.
 */
package com.dralelix.xee.sdk;

final class ObdParameter {
    boolean enabled = false;

    byte mode;

    byte pid;

    private String description;

    long timestamp;

    byte reserved = 0x00;

    String unit;

    double value;

    double scale;

    byte marker = (byte) 0xFA;

    byte[] payload;

    /**
     * mode and pid are narrowed to byte, so values above 127 print as negative; for example, 0xA6
     * shows as -90.
     */
    public ObdParameter(int mode, int pid, String description, String scale, String offset, String unit, String nFormat) {
        this.mode = (byte) mode;

        this.pid = (byte) pid;

        this.description = description;

        try {
            Double.parseDouble(scale);
        } catch (NumberFormatException e) {
        }

        try {
            Double.parseDouble(offset);
        } catch (NumberFormatException e) {
        }

        this.unit = unit;

    }

    @Override
    public final String toString() {

        StringBuilder obdPidRecord = new StringBuilder();

        obdPidRecord.append("Mode: ")
                .append(mode)
                .append(" - ")
                .append("Pid: ")
                .append(pid)
                .append(" - ")
                .append("Description: ")
                .append(description)
                .append(" - ")
                .append("um: ")
                .append(unit);

        return obdPidRecord.toString();
    }

}
