/*
 * Cuts a firmware file into fixed-size blocks for transfer. It reads a 4-byte header from bytes 8
 * to 11 and a payload length from bytes 24 to 27. The payload itself starts at offset 1024. That
 * payload becomes blockCount - 1 full blocks plus a tailBlock holding the remainder. As a side
 * effect, the constructor writes the block size into the global ProtocolConfig.blockSize, choosing
 * it from the connected unit's firmware version.
 */
package com.dralelix.xee.sdk;

final class FirmwareImage {
    byte[] headerBytes;
    private byte[] data;
    private int remainder;
    short blockCount;
    byte[][] blocks;

    int length = 0;
    byte[] tailBlock;

    /**
     * Leaves blocks and tailBlock null.
     */
    public FirmwareImage() {

        this.length = 0;
        this.data = null;
        headerBytes = null;
        this.remainder = 0;
        this.blockCount = 0;

    }

    public FirmwareImage(byte[] rawData) {

        // 400 when the unit reports major <= 1 and minor < 29, otherwise 200; with no canConfig
        // the size is also 200.
        if(SdkState.INSTANCE.canConfig != null && SdkState.INSTANCE.canConfig.firmwareMajor <= 1 && SdkState.INSTANCE.canConfig.firmwareMinor < 29)
            ProtocolConfig.blockSize = 400;
        else ProtocolConfig.blockSize = 200;

        // The payload starts at byte 1024, so a shorter file has no room for it.
        if (rawData == null || rawData.length < 1024)
            throw new IllegalArgumentException("Firmware image too short");

        headerBytes = new byte[4];

        for (int i = 8; i < headerBytes.length + 8; i++)
            headerBytes[i-8] = rawData[i];

        byte[] lengthBytes = new byte[4];

        for (int i = 24; i < 28; i++)
            lengthBytes[i-24] = rawData[i];

        this.length = FirmwareSource.toInt(lengthBytes);

        // Rejects a length running past the end of the file, so the copy below stays inside
        // rawData.
        if (this.length < 0 || this.length > rawData.length - 1024)
            throw new IllegalArgumentException("Invalid firmware image length");

        this.data = new byte[length];

        for (int i = 1024; i < 1024 + length; i++)
            this.data[i-1024] = rawData[i];

        // length / blockSize is integer division. Example: length 1000 and blockSize 400 give
        // remainder 200 and blockCount 3, meaning 2 full blocks and a 200-byte tail. With length
        // 800, remainder is 0 and blockCount is still 3, so the tail is empty.
        this.remainder = (int) (this.length - (Math.floor(this.length / ProtocolConfig.blockSize) * ProtocolConfig.blockSize));

        this.blockCount = (short) (Math.floor(this.length / ProtocolConfig.blockSize) + 1);

        this.blocks = new byte[this.blockCount - 1][ProtocolConfig.blockSize];

        this.tailBlock = new byte[this.remainder];

        for (int i = 0; i < blockCount - 1; i++) {

            for (int j = 0; j < ProtocolConfig.blockSize; j++) {

                this.blocks[i][j] = this.data[(ProtocolConfig.blockSize * i) + j];

            }

        }

        for (int i = 0; i < remainder; i++)
            this.tailBlock[i] = this.data[(ProtocolConfig.blockSize * (blockCount - 1)) + i];

    }

}
