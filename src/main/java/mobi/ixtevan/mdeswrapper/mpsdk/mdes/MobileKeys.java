/*
 * Holds three keys as hex strings, filled either by Gson from the JSON names in the annotations or
 * by the constructor, and hands each one out as raw bytes decoded on every call.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.mdes;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class MobileKeys
{
	@SerializedName("transportKey")
	private String transportKey;
	@SerializedName("dataEncryptionKey")
	private String dataEncryptionKey;
	@SerializedName("macKey")
	private String macKey;

	public MobileKeys()
	{

	}

	public MobileKeys(final String transportKey, final String dataEncryptionKey, final String macKey)
	{
		this.transportKey = transportKey;
		this.dataEncryptionKey = dataEncryptionKey;
		this.macKey = macKey;
	}

	/**
	 * Decodes two hex characters per byte, so "0A1B" gives {0x0A, 0x1B}. An odd length or a
	 * non-hex character makes decodeHex throw, and the method then returns null. A null field
	 * throws NullPointerException instead.
	 */
	public byte[] getTransportKey()
	{
		try
		{
			return Hex.decodeHex(transportKey.toCharArray());
		}
		catch (final DecoderException e)
		{
			return null;
		}
	}

	public void setTransportKey(final String transportKey)
	{
		this.transportKey = transportKey;
	}

	/**
	 * Decodes the same way as getTransportKey and returns null on malformed hex.
	 */
	public byte[] getMacKey()
	{
		try
		{
			return Hex.decodeHex(macKey.toCharArray());
		}
		catch (final DecoderException e)
		{
			return null;
		}
	}

	public void setMacKey(final String macKey)
	{
		this.macKey = macKey;
	}

	/**
	 * Decodes the same way as getTransportKey and returns null on malformed hex.
	 */
	public byte[] getDataEncryptionKey()
	{
		try
		{
			return Hex.decodeHex(dataEncryptionKey.toCharArray());
		}
		catch (final DecoderException e)
		{
			return null;
		}
	}

	public void setDataEncryptionKey(final String dataEncryptionKey)
	{
		this.dataEncryptionKey = dataEncryptionKey;
	}

	@Override
	public String toString()
	{
		// Returns a fixed label, so none of the key strings appear in the output.
		return "MobileKeys";
	}
}
