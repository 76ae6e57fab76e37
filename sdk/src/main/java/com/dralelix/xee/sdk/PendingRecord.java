/*
 * Holds one signal definition (name, ids, category, unit and an optional SignalBinding) and
 * renders it as one dash-separated text line; CanConfig.addDefinition reads its signals to fill
 * the CAN and PID maps.
 */
package com.dralelix.xee.sdk;

/**
 * Default fields leave signals null; such a record prints without its signal counts.
 */
final class PendingRecord
{
  public PendingRecord ()
  {
    this.name = "";
    // The ids are boxed Longs, so an unset id prints as "null" in toString.
    this.id = null;
    this.categoryId = null;
    this.categoryName = "";
    this.signals = null;
    this.unit = "";
  }

  @Override
  public final String toString ()
  {
    String s = "";
    s += "Name: " + this.name + " - ";
    s += "Id: " + this.id  + " - ";
    s += "Category Id: " + this.categoryId  + " - ";
    s += "Category name: " + this.categoryName  + " - ";
    s += "Um: " + this.unit  + " - ";
    if (this.signals == null) return s;
    // Counts are the binding's map sizes: one CAN signal and two PIDs end the line with "can
    // signals: 1 - obd pids: 2".
    s += "can signals: " + this.signals.canSignals.size() + " - ";
    s += "obd pids: " + this.signals.obdPids.size();
    return s;
  }

  Long id;
  Long categoryId;
  String name;
  String categoryName;
  SignalBinding signals;
  String unit;

}
