package com.dralelix.xee.driver;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements several utility methods for working with packets
 */
class PacketCodec 
{
	//buffer for packet
	private byte[] buffer;
	//packet length
	private int length, capacity;
	
	/**
	 * Constructor
	 * @param capacity Init buffer capacity 
	 */
	public PacketCodec(int capacity) 
	{
		buffer = new byte[capacity];
		length = 0;
		this.capacity = capacity;
	}
	
	/**
	 * Append a byte in the underlying buffer
	 * @param b A byte
	 */
	final void append(byte b) 
	{
		if (length < capacity) 
		{
			buffer[length] = b;
			++length;
		}	
	}
	
	/**
	 * Transform buffer to byte array
	 * @return Returns a byte array, i.e., buffer
	 */
	final byte[] toByteArray() 
	{
		byte[] result = new byte[length];
		for (int i = 0; i < length; ++i) {
			result[i] = buffer[i];
		}
		return result;
	}
		
	/**
	 * Encrypt the packet
	 * @param packet A ByteArray
	 * @return Returns a ByteArray
	 */
	static byte[] encrypt(byte[] packet) 
	{
		Cipher cipher = null;
		SecretKeySpec key = null;
		IvParameterSpec iv = null;
		
		try 
		{
			cipher = Cipher.getInstance(ProtocolUtils.transformation);
			key = new SecretKeySpec(ProtocolUtils.encryptionKey.getBytes(ProtocolUtils.charsetName), ProtocolUtils.algorithm);
			iv = new IvParameterSpec(ProtocolUtils.encryptionIv.getBytes(ProtocolUtils.charsetName));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		byte[] result = null;
		byte[] paddedPacket = padToBlockSize(packet, 8);
		
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			result = cipher.doFinal(paddedPacket);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Decrypt the packet
	 * @param packet A ByteArray
	 * @return Returns a ByteArray
	 */
	static byte[] decrypt(byte[] packet) 
	{
		Cipher cipher = null;
		SecretKeySpec key = null;
		IvParameterSpec iv = null;
		
		try 
		{
			cipher = Cipher.getInstance(ProtocolUtils.transformation);
			key = new SecretKeySpec(ProtocolUtils.encryptionKey.getBytes(ProtocolUtils.charsetName), ProtocolUtils.algorithm);
			iv = new IvParameterSpec(ProtocolUtils.encryptionIv.getBytes(ProtocolUtils.charsetName));																				
		} catch (Exception e) {
			e.printStackTrace();			
			return null;
		}

		byte[] result = null;
		
		try {
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			result = cipher.doFinal(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Encrypt the packet using the G key and IV
	 * @param packet A ByteArray
	 * @return Returns a ByteArray
	 */
	static byte[] encryptWithGKey(byte[] packet) 
	{
		Cipher cipher = null;
		SecretKeySpec key = null;
		IvParameterSpec iv = null;
		
		try 
		{
			cipher = Cipher.getInstance(ProtocolUtils.transformation);
			key = new SecretKeySpec(ProtocolUtils.encryptionKeyG.getBytes(ProtocolUtils.charsetName), ProtocolUtils.algorithm);
			iv = new IvParameterSpec(ProtocolUtils.encryptionIvG.getBytes(ProtocolUtils.charsetName));																				
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte[] result = null;
		byte[] paddedPacket = padToBlockSize(packet, 8);
		
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			result = cipher.doFinal(paddedPacket);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Decrypt the packet using the G key and IV
	 * @param packet A ByteArray
	 * @return Returns a ByteArray
	 */
	static byte[] decryptWithGKey(byte[] packet) 
	{
		Cipher cipher = null;
		SecretKeySpec key = null;
		IvParameterSpec iv = null;
		
		try 
		{
			cipher = Cipher.getInstance(ProtocolUtils.transformation);
			key = new SecretKeySpec(ProtocolUtils.encryptionKeyG.getBytes(ProtocolUtils.charsetName), ProtocolUtils.algorithm);
			iv = new IvParameterSpec(ProtocolUtils.encryptionIvG.getBytes(ProtocolUtils.charsetName));																				
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte[] result = null;		
		
		try {
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			result = cipher.doFinal(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * This method is used to pad the packet to block size.
	 * The padding used consists of 0x00
	 * @param packet A ByteArray
	 * @param blockSize Block size
	 * @return Returns a ByteArray
	 */
	private static byte[] padToBlockSize(byte[] packet, int blockSize) 
	{
		byte[] result;
		
		if(packet.length % blockSize != 0) 
		{
			int padding = blockSize - (packet.length % blockSize);		
			result = new byte[packet.length + padding];
			
			for(int i=0; i<result.length; ++i) 
			{
				if(i<packet.length) {
					result[i] = packet[i];
				}
				else {
					result[i] = (byte)0x00;
				}
			}			
		} 
		else 
		{
			result = new byte[packet.length];
			System.arraycopy(packet, 0, result, 0, packet.length);
		}
	
		return result;
	}
	
	/**
	 * This method is used to extract the payload bytes from the packet.
	 * @param encryptedData
	 * @return
	 */
	static byte[] extractPayload(byte[] encryptedData) 
	{		
		int length = ProtocolUtils.getPayloadLength(encryptedData) - ProtocolUtils.sdplByte;
		int payloadStart = ProtocolUtils.getRB_PK_ST_PS(encryptedData);
				
		PacketCodec builder = new PacketCodec(length);
		
		for(int i=payloadStart; i<payloadStart+length; ++i) {				
			builder.append(encryptedData[i]);
		}

		return builder.toByteArray();		
	}

	/**
	 * Build a packet
	 * @param payload Payload in bytes
	 * @return Packet in bytes
	 */
	static byte[] buildFrame(byte[] payload) 
	{
		PacketCodec pb = new PacketCodec(450);
		
		pb.append(ProtocolUtils.sopByte);
		pb.append(ProtocolUtils.nullByte); //Message length to be replaced later
		pb.append(ProtocolUtils.idtByte);
		pb.append(ProtocolUtils.nullByte);
		pb.append(ProtocolUtils.nullByte);
		
		for(byte b : payload) {
			pb.append(b);
		}
		//replace message length field with correct value
		pb.buffer[1] = (byte) (pb.length - 2);		
		//compute checksum
		pb.append(ProtocolUtils.ComputeChecksum(pb.toByteArray()));

		return pb.toByteArray();
	}
}
