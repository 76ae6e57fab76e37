package com.dralelix.xee.sdk;

/**
 * Class with the definition of a can signal
 */
public class CanSignal {
	/** Message id */
	public long msgId = 0;
	/** Message length */
	public int dlc = 0;
	/** Message type */
	public int type = 1;
	/** Signal name */
	public String name = "";
	/** Signed flag */
	public boolean isSigned = false;
	/** Inverted signal flag */
	public boolean isInverted = false;
	/** Blinking signal flag */
	public boolean isBlinking = false;
	/** Absolute signal flag */
	public boolean isAbsolute = false;
	/** Signal length in bit*/
	public int length = 0;
	/** Start bit */
	public int startBit = 0;
	/** Byte order */
	public int format = 0;
	/** Signal offset */
	public double offset = 0;
	/** Signal factor */
	public double factor = 0;
	/** Signal minimum value */
	public double min = 0;
	/** Signal maximum value */
	public double max = 0;
	/** Signal line */
	public int canLine = 1;
	/** Signal label */
	String label = "";
	/** Unit of measurement */
	String unit;
	
	/** Creation time */
	long creationTime;
	/** Last update time */
	long lastTimestamp = 0;
	/** Last value read */
	double lastValue;
	/** Payload */
	byte[] payload;
	
	/** Current value */
	double value = 0;
	
	/** Is signal enabled? */
	Boolean enabled = false;
	/** Is signal updated? */
	boolean updated = false;
	
	/** Index in the Signals list of the firmware */
	int index;
	
	
	
	/* Conditions */
	
	/** Has condition */
	boolean hasCondition = false;
	/** Selector bit */
	int selectorBit = -1;
	/** Selector length */
	int selectorLength = -1;
	/** Reference to multiplexor signal */
	CanSignal multiplexor = null;
	
	/**
	 * Re-sets every field to its declared default and stamps creationTime with the construction
	 * time. unit, payload and index are not set, so unit and payload stay null and index stays 0.
	 */
	public CanSignal() {
		this.name = "";
		this.max = 0;
		this.min = 0;
		this.length = 0;
		this.dlc = 0;
		this.msgId = 0;
		this.type = 1;
		this.startBit = 0;
		this.format = 0;
		this.offset = 0;
		this.factor = 0;
		this.label = "";
		this.canLine = 1;
		this.isAbsolute = false;
		this.isSigned = false;
		this.isInverted = false;
		this.isBlinking = false;
		this.updated = false;
		this.enabled = false;
		this.hasCondition = false;
		this.selectorBit = -1;
		this.selectorLength = -1;
		this.multiplexor = null;
		this.creationTime = System.currentTimeMillis();
		this.lastValue = 0;
	}

	/**
	 * Copies the full definition, but conditions always start off: hasCondition false, selectorBit
	 * and selectorLength -1, no multiplexor. Set them after construction. label, enabled and
	 * updated keep their declared defaults.
	 */
	public CanSignal(long msgId, int dlc, int type, String name,
			boolean isSigned, boolean isInverted, boolean isBlinking,
			boolean isAbsolute, int length, int startBit, int format,
			double offset, double factor, double min, double max, int canLine) {
		this.msgId = msgId;
		this.dlc = dlc;
		this.type = type;
		this.name = name; 
		this.isSigned = isSigned;
		this.isInverted = isInverted;
		this.isBlinking = isBlinking;
		this.isAbsolute = isAbsolute;
		this.length = length;
		this.startBit = startBit;
		this.format = format;
		this.offset = offset;
		this.factor = factor;
		this.min = min;
		this.max = max;
		this.canLine = canLine;
		this.hasCondition = false;
		this.selectorBit = -1;
		this.selectorLength = -1;
		this.multiplexor = null;
		this.creationTime = System.currentTimeMillis();
		this.lastValue = 0;
	}
	
	/**
	 * Evaluate a signal if the interpretation depends on the condition
	 * @return true if the signal's condition holds or it has none
	 */
	final boolean evaluate() {
		// value is refreshed before any condition check, so it is updated even when the method
		// returns false.
		try {
			/* Get real value */
			this.value = FirmwareSource.readValue(this);
			
			/* checking the condition */
			if (!this.hasCondition)
				return true;
			// With no multiplexor the selector is tested against this signal's own value.
			// Otherwise it is tested against a fresh read of the multiplexor, which does not
			// change this.value.
			if (this.multiplexor == null) {
				return FirmwareSource.matchesSelector(this.value, this.selectorBit, this.selectorLength);

			}
			else {
				double v = FirmwareSource.readValue(this.multiplexor);
				return FirmwareSource.matchesSelector(v, this.selectorBit, this.selectorLength);
			}

		} catch (NullPointerException npe) {
			/* A null pointer exception means the signal cannot be evaluated */
			return false;
		}
		
		
	}
	
}
