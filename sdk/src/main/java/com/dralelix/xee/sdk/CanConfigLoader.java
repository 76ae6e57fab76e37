/*
 * Parses an XML vehicle bus configuration and registers the predefined signals it describes in the
 * shared SDK state. loadCanConfig walks each bus element and builds a CanSignal for every signal
 * element via parseCanSignal, skipping signals whose name is Validation. When a signal's name is
 * in the static name-to-id table, it stores a PendingRecord under that id in SdkState's canConfig
 * and adds the id to availableSignals. Signals not in the table are parsed and then dropped. On
 * XML, parser-setup or I/O errors, error 427 is posted to every registered listener and the method
 * returns false.
 */
package com.dralelix.xee.sdk;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class CanConfigLoader {
    /**
     * Exact, case-sensitive map from configuration signal names to ids 1 to 63. Only names present
     * here end up registered by loadCanConfig.
     */
    private static HashMap<String, Long> signalIds = new HashMap<String, Long>();

    static {
        // Predefined signals
        signalIds.put("Odometer", 1l);
        signalIds.put("VehiculeSpeed", 2l);
        signalIds.put("FuelLevel", 3l);
        signalIds.put("EngineSpeed", 4l);
        signalIds.put("SteeringWheelAngle", 5l);
        signalIds.put("SteeringWheelSide", 6l);
        signalIds.put("FrontLeftWheelSpeed", 7l);
        signalIds.put("FrontRightWheelSpeed", 8l);
        signalIds.put("RearLeftWheelSpeed", 9l);
        signalIds.put("RearRightWheelSpeed", 10l);
        signalIds.put("LockSts", 11l);
        signalIds.put("BrakePedalPosition", 12l);
        signalIds.put("BrakePedalSts", 13l);
        signalIds.put("BatteryVoltage", 14l);
        signalIds.put("FrontLeftWindowPosition", 15l);
        signalIds.put("FrontLeftWindowSts", 16l);
        signalIds.put("FrontRightWindowPosition", 17l);
        signalIds.put("FrontRightWindowSts", 18l);
        signalIds.put("RearLeftWindowPosition", 19l);
        signalIds.put("RearLeftWindowSts", 20l);
        signalIds.put("RearRightWindowPosition", 21l);
        signalIds.put("RearRightWindowSts", 22l);
        signalIds.put("ThrottlePedalPosition", 23l);
        signalIds.put("ThrottlePedalSts", 24l);
        signalIds.put("HazardSts", 25l);
        signalIds.put("LowBeamSts", 26l);
        signalIds.put("RearFogLightSts", 27l);
        signalIds.put("HighBeamSts", 28l);
        signalIds.put("HeadLightSts", 29l);
        signalIds.put("TrunkSts", 30l);
        signalIds.put("LeftIndicatorSts", 31l);
        signalIds.put("RightIndicatorSts", 32l);
        signalIds.put("FrontFogLightSts", 33l);
        signalIds.put("FrontLeftDoorSts", 34l);
        signalIds.put("FrontRightDoorSts", 35l);
        signalIds.put("RearLeftDoorSts", 36l);
        signalIds.put("RearRightDoorSts", 37l);
        signalIds.put("HandBrakeSts", 38l);
        signalIds.put("FrontLeftSeatBeltSts", 39l);
        signalIds.put("FrontRightSeatBeltSts", 40l);
        signalIds.put("PassAirbagSts", 41l);
        signalIds.put("AutoWiperSts", 42l);
        signalIds.put("IntermittentWiperSts", 43l);
        signalIds.put("LowSpeedWiperSts", 44l);
        signalIds.put("HighSpeedWiperSts", 45l);
        signalIds.put("ClutchPedalPosition", 46l);
        signalIds.put("ClutchPedalSts", 47l);
        signalIds.put("CruiseControlSts", 48l);
        signalIds.put("ReverseGearSts", 49l);
        signalIds.put("SunRoofSts", 50l);
        signalIds.put("RearWiperSts", 51l);
        signalIds.put("ManualWiperSts", 52l);
        signalIds.put("RadioSts", 53l);
        signalIds.put("GearPosition", 54l);
        signalIds.put("HoodSts", 55l);
        signalIds.put("AirCondSts", 56l);
        signalIds.put("VentilationSts", 57l);
        signalIds.put("IgnitionSts", 58l);
        signalIds.put("WindowsLockSts", 59l);
        signalIds.put("KeySts", 60l);
        signalIds.put("FuelCapSts", 61l);
        signalIds.put("InteriorLightSts", 62l);
        signalIds.put("DriveMode", 63l);

    }

    /**
     * Returns true once every bus has been walked, even if no signal matched. Exceptions other
     * than the three caught types, such as NumberFormatException from a non-numeric attribute,
     * reach the caller, and records registered before that point stay in SdkState.
     */
    static boolean loadCanConfig(String buffer) {

        XmlConfigReader reader;

        try {
            reader = new XmlConfigReader(buffer);

            reader.parse();

            reader.getAttributeValue("id", "car");

            NodeList buses = reader.getElements("bus");

            for (int i = 0; i < buses.getLength(); i++) {

                Node busNode = buses.item(i);

                // Only the line's id is used here, to tag each signal and its multiplexor with the
                // bus number.
                CanConfig.CanLine line = new CanConfig.CanLine();
                line.id = Integer.parseInt(((Element) busNode).getAttribute("number"));
                Double.parseDouble(((Element) busNode).getAttribute("frequency"));

                // getElementsByTagName returns signal elements at any depth under the bus,
                // including one nested in a validation child, which parseCanSignal also reads as a
                // multiplexor.
                NodeList signals = ((Element) busNode).getElementsByTagName("signal");

                for (int j = 0; j < signals.getLength(); j++) {

                    Node signalNode = signals.item(j);

                    // A fresh one-element list for each signal; it becomes the signal list of the
                    // SignalBinding below.
                    ArrayList<CanSignal> signalPair = new ArrayList<CanSignal>();
                    String name = XmlConfigReader.getAttribute(signalNode, "name");


                    // A signal named Validation is neither parsed nor registered on its own.
                    if (!name.equals("Validation")) {

                        CanSignal canSignal = parseCanSignal(reader, signalNode);
                        // parseCanSignal never sees the bus node, so the bus number is copied onto
                        // the signal and its multiplexor here.
                        canSignal.canLine = line.id;

                        if (canSignal.multiplexor != null) {
                            canSignal.multiplexor.canLine = line.id;
                        }

                        signalPair.add(canSignal);

                        PendingRecord pendingRecord = new PendingRecord();
                        pendingRecord.name = name;
                        pendingRecord.id = signalIds.get(canSignal.name); //Not null only for predefined signals
                        // An unknown name leaves id null, and the record is discarded without any
                        // error.
                        if (pendingRecord.id != null) {
                            // The record's unit comes from label, which parseCanSignal reads from
                            // the coefficient unit attribute; the coefficient locale attribute
                            // went into canSignal.unit instead.
                            pendingRecord.unit = canSignal.label;
                            pendingRecord.signals = new SignalBinding(signalPair, null, "NONE");
                            // Every predefined signal is filed under category 100, named CAR.
                            pendingRecord.categoryId = 100L;
                            pendingRecord.categoryName = "CAR";
                            // put replaces any earlier record with the same id, so when two buses
                            // define the same predefined signal, the later one is kept.
                            SdkState.INSTANCE.canConfig.signalsById.put(pendingRecord.id, pendingRecord);
                            SdkState.INSTANCE.availableSignals.add(pendingRecord.id);
                        }

                    }

                }

            }

            return true;

        } catch (SAXException e) {

            // Each listener gets its own Runnable, posted to the main looper or to
            // callbackThread's looper according to performCallbacksInTheUiThread. The listeners
            // therefore see error 427 only after loadCanConfig has already returned false.
            synchronized (DQUnitManager.INSTANCE.listeners) {
                for (final DQListenerInterface listener:DQUnitManager.INSTANCE.listeners) {
                    Runnable currentRunnable = new Runnable() {
                        public void run() {
                            listener.onError(427, DQUtils.dralelixErrorDescriptions.get(427));
                        }
                    };

                    if(DQUtils.performCallbacksInTheUiThread)
                        new Handler(Looper.getMainLooper()).post(currentRunnable);
                    else new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(currentRunnable);
                }
            }

            e.printStackTrace();

            return false;

        } catch (ParserConfigurationException e) {

            // Same 427 notification as the SAX case, for a parser that could not be created.
            for (final DQListenerInterface listener: DQUnitManager.INSTANCE.listeners) {
                Runnable currentRunnable = new Runnable() {
                    public void run() {
                        listener.onError(427, DQUtils.dralelixErrorDescriptions.get(427));
                    }
                };

                if(DQUtils.performCallbacksInTheUiThread)
                    new Handler(Looper.getMainLooper()).post(currentRunnable);
                else new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(currentRunnable);
            }

            e.printStackTrace();

            return false;

        } catch (IOException e) {

            // Same 427 notification, for a failure reading the buffer.
            for (final DQListenerInterface listener: DQUnitManager.INSTANCE.listeners) {
                Runnable currentRunnable = new Runnable() {
                    public void run() {
                        listener.onError(427, DQUtils.dralelixErrorDescriptions.get(427));
                    }
                };

                if(DQUtils.performCallbacksInTheUiThread)
                    new Handler(Looper.getMainLooper()).post(currentRunnable);
                else new Handler(SdkState.INSTANCE.callbackThread.getLooper()).post(currentRunnable);
            }

            e.printStackTrace();

            return false;

        }


    }

    /**
     * Builds a CanSignal from one signal element. Identity and flags come from the element's own
     * attributes, bit position from its location child, and scaling from its coefficient child.
     * Every numeric attribute must parse or NumberFormatException escapes. Boolean attributes
     * become true only for the text true, ignoring case, and false otherwise, including when
     * absent.
     */
    private static CanSignal parseCanSignal(XmlConfigReader reader, Node signalNode) {

        CanSignal signal = new CanSignal();

        signal.name = XmlConfigReader.getAttribute(signalNode, "name");
        signal.dlc = Integer.parseInt(XmlConfigReader.getAttribute(signalNode, "dlc"));
        signal.msgId = Long.parseLong(XmlConfigReader.getAttribute(signalNode, "id"));
        signal.updated = Boolean.parseBoolean(XmlConfigReader.getAttribute(signalNode, "sendOverGprs"));
        signal.type = Integer.parseInt(XmlConfigReader.getAttribute(signalNode, "type"));
        signal.isAbsolute = Boolean.parseBoolean(XmlConfigReader.getAttribute(signalNode, "isAbsolute"));
        signal.isBlinking = Boolean.parseBoolean(XmlConfigReader.getAttribute(signalNode, "isBlinking"));
        signal.isInverted = Boolean.parseBoolean(XmlConfigReader.getAttribute(signalNode, "isInverted"));
        signal.isSigned = Boolean.parseBoolean(XmlConfigReader.getAttribute(signalNode, "isSigned"));
        // index is filled from the priority attribute.
        signal.index = Integer.parseInt(XmlConfigReader.getAttribute(signalNode, "priority"));
        signal.format = Integer.parseInt(reader.getChildAttributeValue(signalNode, "location", "format"));
        signal.length = Integer.parseInt(reader.getChildAttributeValue(signalNode, "location", "length"));
        signal.startBit = Integer.parseInt(reader.getChildAttributeValue(signalNode, "location", "start"));
        signal.factor = Double.parseDouble(reader.getChildAttributeValue(signalNode, "coefficient", "factor"));
        signal.unit = reader.getChildAttributeValue(signalNode, "coefficient", "locale");
        signal.offset = Double.parseDouble(reader.getChildAttributeValue(signalNode, "coefficient", "offset"));
        signal.label = reader.getChildAttributeValue(signalNode, "coefficient", "unit");

        // The validation child is looked for only when isValidationEnable is true; otherwise the
        // selector fields and multiplexor keep their defaults.
        signal.hasCondition = Boolean.parseBoolean(XmlConfigReader.getAttribute(signalNode, "isValidationEnable"));

        if (signal.hasCondition) {

            NodeList nList = signalNode.getChildNodes();

            Node validationNode = null;

            // Only direct children are scanned; if several are named validation, ignoring case,
            // the last one wins.
            for (int i = 0; i < nList.getLength(); i++) {
                Node node = nList.item(i);
                if (node.getNodeName().equalsIgnoreCase("validation"))
                    validationNode = node;
            }

            if (validationNode != null) {

                // selectorBit takes the operator attribute and selectorLength the value attribute,
                // and both must be integers.
                signal.selectorBit = Integer.parseInt(XmlConfigReader.getAttribute(validationNode, "operator"));
                signal.selectorLength = Integer.parseInt(XmlConfigReader.getAttribute(validationNode, "value"));

                nList = validationNode.getChildNodes();

                Node multiplexorSignal = null;

                // As above, the last signal child of the validation element is the one used.
                for (int i = 0; i < nList.getLength(); i++) {
                    Node node = nList.item(i);
                    if (node.getNodeName().equalsIgnoreCase("signal"))
                        multiplexorSignal = node;
                }

                // dlc, msgId, updated and type are copied from the parent signal rather than read
                // from the nested element. Bit location and scaling come from the nested element
                // itself. A nested validation block is not parsed, even when its
                // isValidationEnable is true.
                if (multiplexorSignal != null) {
                    signal.multiplexor = new CanSignal();

                    signal.multiplexor.name = XmlConfigReader.getAttribute(multiplexorSignal, "name");
                    signal.multiplexor.dlc = signal.dlc;
                    signal.multiplexor.msgId = signal.msgId;
                    signal.multiplexor.updated = signal.updated;
                    signal.multiplexor.type = signal.type;
                    signal.multiplexor.isAbsolute = Boolean.parseBoolean(XmlConfigReader.getAttribute(multiplexorSignal, "isAbsolute"));
                    signal.multiplexor.isBlinking = Boolean.parseBoolean(XmlConfigReader.getAttribute(multiplexorSignal, "isBlinking"));
                    signal.multiplexor.isInverted = Boolean.parseBoolean(XmlConfigReader.getAttribute(multiplexorSignal, "isInverted"));
                    signal.multiplexor.isSigned = Boolean.parseBoolean(XmlConfigReader.getAttribute(multiplexorSignal, "isSigned"));
                    signal.multiplexor.index = Integer.parseInt(XmlConfigReader.getAttribute(multiplexorSignal, "priority"));
                    signal.multiplexor.format = Integer.parseInt(reader.getChildAttributeValue(multiplexorSignal, "location", "format"));
                    signal.multiplexor.length = Integer.parseInt(reader.getChildAttributeValue(multiplexorSignal, "location", "length"));
                    signal.multiplexor.startBit = Integer.parseInt(reader.getChildAttributeValue(multiplexorSignal, "location", "start"));
                    signal.multiplexor.factor = Double.parseDouble(reader.getChildAttributeValue(multiplexorSignal, "coefficient", "factor"));
                    signal.multiplexor.unit = reader.getChildAttributeValue(multiplexorSignal, "coefficient", "locale");
                    signal.multiplexor.offset = Double.parseDouble(reader.getChildAttributeValue(multiplexorSignal, "coefficient", "offset"));
                    signal.multiplexor.label = reader.getChildAttributeValue(multiplexorSignal, "coefficient", "unit");
                    signal.multiplexor.hasCondition = Boolean.parseBoolean(XmlConfigReader.getAttribute(multiplexorSignal, "isValidationEnable"));

                }
            }
        }

        return signal;
    }


}
