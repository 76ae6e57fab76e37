/*
 * Groups the CAN signals and OBD parameters behind one displayed value and combines their latest
 * samples. The constructor indexes CAN signals by name and PIDs by formatPidMode key, and copies
 * display settings from the signals. Each call to updateValues evaluates the CAN signals that are
 * enabled and no older than 500 ms, decodes the fresh PID payloads into scale, and then, if the
 * samples are accepted, sets value by the aggregation mode. CanConfig.addDefinition reads
 * canSignals to reserve CAN messages.
 */
package com.dralelix.xee.sdk;

import java.util.ArrayList;
import java.util.HashMap;

final class SignalBinding {

	/**
	 * A null CAN list leaves the map empty; OBD parameters are keyed by mode and PID. The display
	 * flags and min/max come from the last non-null CAN signal in list order.
	 */
	public SignalBinding(ArrayList<CanSignal> canSignalList, ArrayList<ObdParameter> obdPidList, String aggregation) {
		// Keyed by name, so a later signal with the same name replaces an earlier one.
		this.canSignals = new HashMap<String, CanSignal>();
		this.obdPids = new HashMap<String, ObdParameter>();
		this.aggregation = "NONE";
		this.value = 0.0;
		this.signed = false;
		this.blinking = false;
		this.absolute = false;
		this.inverted = false;
		this.min = 0.0;
		this.max = 0.0;


		if (canSignalList != null) {
			for (CanSignal canSignal : canSignalList) {
				if (canSignal != null) {

					this.canSignals.put(canSignal.name, canSignal);
					this.blinking = canSignal.isBlinking;
					this.signed = canSignal.isSigned;
					this.inverted = canSignal.isInverted;
					this.absolute = canSignal.isAbsolute;
					this.min = canSignal.min;
					this.max = canSignal.max;
				}
			}
		}

		if (obdPidList != null) {
			for (ObdParameter obdPid : obdPidList) {
				if (obdPid != null)
					this.obdPids.put(FirmwareSource.formatPidMode(obdPid.pid, obdPid.mode), obdPid);
			}
		}

		this.aggregation = aggregation;
	}

	/**
	 * Freshness is measured against System.currentTimeMillis, with a limit of 500 ms since each
	 * sample's timestamp.
	 */
	final boolean updateValues() {
      boolean samplesAccepted = true;


      long now = System.currentTimeMillis();

      for (CanSignal canSignal : this.canSignals.values())
      {
        // Both branches assign samplesAccepted, so after this loop it holds the outcome for the
        // last CAN signal in iteration order.
        if ((canSignal != null) && (canSignal.enabled) && ((now - canSignal.lastTimestamp) <= 500))
        {
          samplesAccepted = canSignal.evaluate();
        }
        else
        {
          samplesAccepted = false;
        }
      }

	   for (ObdParameter obdPid : this.obdPids.values())
       {
    	   // A disabled or stale PID keeps its previous scale and sets samplesAccepted false; no
    	   // later PID sets it back to true.
    	   if ((obdPid.enabled) && ((now - obdPid.timestamp) <= 500))
           {

    		 double scale;
    		 int accumulated;

    		 byte pidByte = obdPid.pid;
    		 byte modeByte = obdPid.mode;
    		 byte[] dataByte = obdPid.payload;

    		 // Mode 01 PIDs get their standard scaling, anything else is read as a big-endian integer
    		 switch (modeByte) {
    		 case 1:
    			 switch (pidByte) {
    			 case 0x06:
    			 case 0x07:
    			 case 0x08:
    			 case 0x09:
    			 case 0x2D:
    			   // Computed in int before becoming a double: 0xC0 gives (192 - 128) * 100 / 128
    			   // = 50, and 0x81 gives 100 / 128 = 0.
    			   scale = ((dataByte[0] & 0xFF) - 128) * 100 / 128;
    			   break;
    			 case 4:
    			 case 0x11:
    			 case 0x2C:
    			 case 0x2E:
    			 case 0x2F:
    			 case 0x45:
    			 case 0x47:
    			 case 0x48:
    			 case 0x49:
    			 case 0x4A:
    			 case 0x4B:
    			 case 0x4C:
    			 case 0x52:
    			 case 0x5A:
    			 case 0x5B:
    			   // Integer division: 0xFF gives 100 and 0x80 gives 12800 / 255 = 50.
    			   scale = (dataByte[0] & 0xFF)*100/255;
    			   break;
    			 case 5:
    			 case 0x0F:
    			 case 0x46:
    			 case 0x5C:
    			   // Byte 0 gives -40 and 0xFF gives 215.
    			   scale = (dataByte[0] & 0xFF) - 40;
    			   break;
    			 case 0x0A:
    			   // 0xFF gives 765.
    			   scale = (dataByte[0] & 0xFF)*3;
    			   break;
    			 case 0x0C:
    			 case 0x32:
    			   // Two bytes, big-endian, divided by 4.0 in floating point: 0x1A 0xF8 is 6904,
    			   // giving 1726.0.
    			   scale = (((dataByte[0] & 0xFF) << 8) + (dataByte[1] & 0xFF)) / 4.0;
    			   break;
    	         case 0x0B:
    	         case 0x0D:
    			 case 0x30:
    			 case 0x33:
    			   scale = dataByte[0] & 0xFF;
    			   break;
    			 case 0x14:
    			 case 0x15:
    			 case 0x16:
    			 case 0x17:
    			 case 0x18:
    			 case 0x19:
    			 case 0x1A:
    			 case 0x1B:
    			 {
    			   // With two or more bytes the first byte is divided by 200, so 0xB4 gives 0.9;
    			   // with one byte the raw value is used.
    			   if (dataByte.length > 1)
    			   {
                    double voltage = (dataByte[0] & 0xFF) / 200.0;
                    double percentage = ((dataByte[1] & 0xFF) - 128.0) * 100.0 / 128.0;

                    byte[] sensorbytes = new byte[2];

                    sensorbytes[0] = (byte)voltage;
                    sensorbytes[1] = (byte)percentage;

                    // A double needs eight bytes, which two never give: the value is the voltage
                    if (sensorbytes.length >= 8)
                    {
                      long bits = ((long)(sensorbytes[0] & 0xFF) << 56)
                          | ((long)(sensorbytes[1] & 0xFF) << 48)
                          | ((long)(sensorbytes[2] & 0xFF) << 40)
                          | ((long)(sensorbytes[3] & 0xFF) << 32)
                          | ((long)(sensorbytes[4] & 0xFF) << 24)
                          | ((long)(sensorbytes[5] & 0xFF) << 16)
                          | ((long)(sensorbytes[6] & 0xFF) << 8)
                          | (sensorbytes[7] & 0xFF);
                      scale = Double.longBitsToDouble(bits);
                    }
                    else
                    {
                      scale = voltage;
                    }
    			   }
    			   else
    			   {
    				 scale = dataByte[0] & 0xFF;
    			   }
    			   break;
    			 }
    			  default:
    				  // Other mode-1 PIDs fold the bytes big-endian into an int: 0x01 0x02 gives
    				  // 258. Beyond four bytes the first ones are shifted out.
    				  accumulated = 0;
    				  for (int i = 0; i < dataByte.length; i++)
    				  {
    					  accumulated = (accumulated << 8) + (dataByte[i] & 0xFF);
    				  }
    				  scale = accumulated;
    				  break;
    			 }
    			 break;
    		 // Every mode other than 1 uses the same big-endian fold.
    		 default:
				 accumulated = 0;
				 for (int i = 0; i < dataByte.length; i++)
				 {
					 accumulated = (accumulated << 8) + (dataByte[i] & 0xFF);
				 }
				 scale = accumulated;
				 break;
    		 }

    		 obdPid.scale = scale;
           }
           else
           {
        	   samplesAccepted = false;
           }
       }

       if (samplesAccepted)
       {

         // "NONE" ends on the last entry iterated; the PID loop runs second, so any PID wins over
         // the CAN signals. HashMap order is not insertion order.
         if (this.aggregation.equals("NONE" ))
         {
           for ( CanSignal canSignal : this.canSignals.values())
           {
             this.value = canSignal.value;
           }
           for (ObdParameter obdPid : this.obdPids.values())
           {
             this.value = obdPid.scale;
           }
         }
         else
         {
           if (this.aggregation.equals("SUM" ))
           {
             // The total of this call alone. Other aggregation strings leave value unchanged.
             this.value = 0.0;
             for (CanSignal canSignal : this.canSignals.values())
             {
               this.value += canSignal.value;
             }
             for (ObdParameter obdPid : this.obdPids.values())
             {
               this.value += obdPid.scale;
             }
           }
         }
        }
         return samplesAccepted;
       }

	HashMap<String, CanSignal> canSignals;
	HashMap<String, ObdParameter> obdPids;
	String aggregation;
	/**
	 * Keeps its last result when a call's samples are not accepted.
	 */
	double value;
	boolean blinking;
	boolean signed;
	boolean absolute;
	boolean inverted;
	double min;
	double max;
}
