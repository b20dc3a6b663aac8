/*
 * Holds the settings accepted by the command line as package-visible fields, each starting at a
 * value that means "not given" (null, false, -1 or -2). Each setter overwrites one field and does
 * nothing else, except that setVolumeName also shortens the name. Each delete method sets its
 * delete flag and puts the matching value back to its starting value. A setter called after a
 * delete stores its value but leaves the delete flag set.
 */
package com.st.stlinkupgrade.core;

/**
 * Keeps the settings that the command line accepted for the upgrade. A delete records that the
 * item is to be deleted and drops any value kept for it.
 */
public class UpgradeActions {
  /**
   * The most characters a volume name keeps.
   */
  public static final int MAX_VOLUME_LENGTH = 11;

  /**
   * For each string setting, null means no value is kept, and the paired flag records a delete
   * request.
   */
  String volumeName = null;
  boolean deleteVolumeName = false;
  String boardName = null;
  boolean deleteBoardName = false;
  String rpn = null;
  boolean deleteRpn = false;
  String uuid = null;
  boolean deleteUuid = false;
  /**
   * -1 means not given.
   */
  int usbMaxCurrent = -1;
  /**
   * Both current fields start at -1, like usbMaxCurrent.
   */
  int usbMaxCurrentConfig = -1;
  /**
   * These are boxed so that null (not given) can be told apart from an explicit false.
   */
  Boolean dfuNoPowerOff = null;
  Boolean dfuStartTargetAfterEnum = null;
  /**
   * The byte options start at -1.
   */
  byte mscOption = -1;
  byte shortcutOption = -1;
  byte startupPerf = -1;
  /**
   * -2 means not given, as in CommandOptions.
   */
  byte mcoSource = -2;
  /**
   * deleteMco puts the divisor back to this starting value.
   */
  byte mcoDivisor = -1;
  boolean deleteMco = false;
  /**
   * Plain booleans start at false, so "not given" and an explicit false look the same.
   */
  boolean internalAction1 = false;
  boolean internalAction2 = false;
  boolean prod = false;
  boolean extendedOption = false;

  /**
   * Keeps at most the first 11 characters of the name.
   */
  public void setVolumeName(final String name) {
    // Example: "ABCDEFGHIJKLM" (13 characters) becomes "ABCDEFGHIJK", and an 11-character name is
    // kept whole. A null name throws NullPointerException at length().
    volumeName = name.length() > MAX_VOLUME_LENGTH ? name.substring(0, MAX_VOLUME_LENGTH) : name;
  }

  public void deleteVolumeName() {
    deleteVolumeName = true;
    // The value is cleared so that a delete never carries a name set earlier.
    volumeName = null;
  }

  public void setBoardName(final String name) {
    boardName = name;
  }

  public void deleteBoardName() {
    deleteBoardName = true;
    boardName = null;
  }

  public void setRpn(final String value) {
    rpn = value;
  }

  public void deleteRpn() {
    deleteRpn = true;
    rpn = null;
  }

  public void setUuid(final String value) {
    uuid = value;
  }

  public void deleteUuid() {
    deleteUuid = true;
    uuid = null;
  }

  public void setUsbMaxCurrent(final int milliamps) {
    usbMaxCurrent = milliamps;
  }

  public void setUsbMaxCurrentConfig(final int milliamps) {
    usbMaxCurrentConfig = milliamps;
  }

  public void setDfuNoPowerOff(final boolean value) {
    dfuNoPowerOff = value;
  }

  public void setDfuStartTargetAfterEnum(final boolean value) {
    dfuStartTargetAfterEnum = value;
  }

  public void setMscOption(final byte mode) {
    mscOption = mode;
  }

  public void setShortcutOption(final byte mode) {
    shortcutOption = mode;
  }

  public void setStartupPerf(final byte mode) {
    startupPerf = mode;
  }

  public void setMco(final byte source, final byte divisor) {
    mcoSource = source;
    mcoDivisor = divisor;
  }

  public void deleteMco() {
    deleteMco = true;
    // These are the same -2 and -1 the fields start with, so a deleted MCO reads as "not given".
    mcoSource = -2;
    mcoDivisor = -1;
  }

  public void setInternalAction1(final boolean value) {
    internalAction1 = value;
  }

  public void setInternalAction2(final boolean value) {
    internalAction2 = value;
  }

  public void setProd(final boolean value) {
    prod = value;
  }

  public void setExtendedOption(final boolean value) {
    extendedOption = value;
  }
}
