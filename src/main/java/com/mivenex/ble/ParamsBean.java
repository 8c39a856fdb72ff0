/*
 * Holds the device settings and status decoded from one response frame, and exposes them through
 * getters and setters. The static parse reads fixed positions first, then a variable tail whose
 * offsets depend on two length bytes read earlier, so getCompileTimeStartIndex only gives a real
 * offset once hardwareVersionLength has been set. Each block is decoded only when the array is
 * long enough for it, and fields past the end keep their defaults. Some values are derived inside
 * setters; setLockTime, for example, also sets isDoubleLock.
 */
package com.mivenex.ble;

import java.io.Serializable;

public class ParamsBean implements Serializable {

  /**遥控器类型：ZA遥控器*/
  public static final byte REMOTE_TYPE_ZA = 1;

  /**
   * Both are true when their byte is zero: index 1 for isCMDSuccess and index 2 for isRead. Byte 0
   * is not read by parse.
   */
  public boolean isCMDSuccess;
  public boolean isRead;
  public boolean isPowerSupplyDelay;
  public String powerSupplyDelayTime;
  public boolean isAutoRaiseWindow;
  public String autoRaiseWindowTime;

  /**自动升窗模式，未收到时为 -1*/
  public byte windowUpMode = 0;
  public boolean isDoubleUnlock;
  public boolean isDoubleTrunk;
  /**
   * Raw lock value from byte 11, from 0 to 255.
   */
  public int lockTime;
  public boolean isDoubleLock;
  public boolean isRssiPkeOpen;
  public boolean keySupplyStatus;
  public int CmdDelayTime;
  /**
   * 0 when byte 13 is zero. 1 when byte 14 is 1, and then the away hours and minutes are filled
   * from bytes 15 and 16. Otherwise 2.
   */
  public int deviceMode;
  public int hoursOfAwayMode;
  public int minuteOfAwayMode;
  public String softwareVersion;
  public int hardwareVersionLength;
  public int compileTimeLength;
  public String hardwareVersion;
  public String compileTime;
  public String deviceId;
  /**
   * Same byte as the second software version field, byte 18, read as 0 to 255.
   */
  public int productType;
  public int productVersion;
  public int pkeSwitch;
  public boolean isCharging;
  public int temperature;
  public int power;
  public int remoteType;
  public String lic;


  /**
   * -1 means not reported. parse stores an unsigned byte from 0 to 255, so after a report the
   * value is never -1.
   */
  public int isDoorClosed = -1;
  /**
   * True for frames of at least 25 bytes that stop before the PKE switch byte; parse clears it
   * once that byte is present.
   */
  public boolean isShortCMD;

  public boolean isShortCMD() {
    return isShortCMD;
  }

  public void setShortCMD(boolean shortCMD) {
    isShortCMD = shortCMD;
  }

  public int getProductVersion() {
    return productVersion;
  }

  public void setProductVersion(int productVersion) {
    this.productVersion = productVersion;
  }

  /**
   * Reports on only for the exact value 1. Any other stored value reads as off, including the 0
   * left by a frame without the byte.
   */
  public boolean getPkeSwitch() {
    return (this.pkeSwitch == 1);
  }

  public void setPkeSwitch(int pkeSwitch) {
    this.pkeSwitch = pkeSwitch;
  }


  public boolean isCharging() {
    return isCharging;
  }

  public void setCharging(boolean charging) {
    isCharging = charging;
  }

  public int getTemperature() {
    return temperature;
  }

  public void setTemperature(int temperature) {
    this.temperature = temperature;
  }

  public int getPower() {
    return power;
  }

  public void setPower(int power) {
    this.power = power;
  }

  public int getRemoteType() {
    return remoteType;
  }

  public void setRemoteType(int remoteType) {
    this.remoteType = remoteType;
  }

  public String getLic() {
    return lic;
  }

  public void setLic(String lic) {
    this.lic = lic;
  }

  /**
   * True once any door byte has been stored by parse or setDoorClosed.
   */
  public boolean isGetDoorStatus() {
    return isDoorClosed != -1;
  }

  public boolean isDoorClosed() {
    return isDoorClosed == 1;
  }

  public void setDoorClosed(int doorClosed) {
    isDoorClosed = doorClosed;
  }

  /**
   * Hardware version text starts right after its length byte at index 25.
   */
  public int getHardwareVersionStartIndex(){
    return 26;
  }

  /**
   * Adds 1 to skip the compile-time length byte after the hardware text. With a hardware length of
   * 4, the text spans 26 to 29, the length byte sits at 30 and compile time starts at 31.
   */
  public int getCompileTimeStartIndex(){
    return 27 + getHardwareVersionLength();
  }

  /**
   * Never returns null; a frame shorter than 3 bytes gives a bean with all defaults. Each nested
   * length check guards the reads inside it, so a short frame stops decoding at the last block
   * that fits.
   */
  public static ParamsBean parse(byte[] bytes){
    ParamsBean bean = new ParamsBean();
    if(bytes.length >= 3){
      bean.setCMDSuccess(bytes[1] == 0x00);
      bean.setRead(bytes[2] == 0x00);

      // Fixed block of bytes 3 to 20. The delay time is kept as decimal text, so 0x1E becomes
      // "30".
      if(bytes.length >= 21){
        bean.setPowerSupplyDelay(bytes[3] == 0x01);
        bean.setPowerSupplyDelayTime(String.valueOf(bytes[4] & 0xff));
        bean.setKeySupplyStatus(bytes[5] == 0x01);
        // Masked to the plain unsigned byte value.
        bean.setCmdDelayTime(bytes[6]&0xff);
        // Unlike the delay time, this is lowercase hex, so 0x1E becomes "1e".
        bean.setAutoRaiseWindowTime(String.format("%02x", bytes[7]));
        bean.setAutoRaiseWindow(bytes[8] == 0x01);
        bean.setDoubleUnlock(bytes[9] == 0x01);
        bean.setIsDoubleTrunk(bytes[10] == 0x01);
        bean.setLockTime(bytes[11] & 0xff);
        bean.setRssiPkeOpen(bytes[12] == 0x01);
        if(bytes[0 + 13] == 0){
          bean.setDeviceMode(0);
        } else {
          if(bytes[14] == 1){
            bean.setDeviceMode(1);
            bean.setHoursOfAwayMode(bytes[15] & 0xff);
            bean.setMinuteOfAwayMode(bytes[16] & 0xff);
          } else {
            bean.setDeviceMode(2);
          }
        }

        // Joins bytes 17 to 20 as uppercase hex with dots, so 01 02 0A 05 gives "01.02.0A.05".
        String softwareVersion = String.format("%02X", bytes[17]) + "." + String.format("%02X", bytes[18])
            + "." + String.format("%02X", bytes[19]) + "." + String.format("%02X", bytes[20]);
        bean.setProductType(bytes[18] & 0xff);

        // parseVersion reads indexes 17 to 20, which the enclosing length check guarantees exist.
        bean.setProductVersion(parseVersion(bytes));
        bean.setSoftwareVersion(softwareVersion);
      }

      if(bytes.length >= 25){
        byte[] temp = new byte[2];
        System.arraycopy(bytes, 21, temp, 0, 2);
        // Byte 21 is a sign flag and byte 22 the magnitude. 00 05 gives 5, and any nonzero flag,
        // such as 01 05, gives -5.
        if((temp[0] & 0xff) == 0x00){
          bean.setTemperature(temp[1] & 0xff);
        } else {
          bean.setTemperature(-(temp[1] & 0xff));
        }

        byte[] isChargingByte = new byte[2];
        System.arraycopy(bytes, 23, isChargingByte, 0, 2);
        // Byte 23 equal to 1 means charging; byte 24 is the power value, from 0 to 255.
        bean.setCharging((isChargingByte[0] & 0xff) == 0x01);
        bean.setPower(isChargingByte[1] & 0xff);

        bean.setShortCMD(true);

        if(bytes.length > 25){
          bean.setHardwareVersionLength(bytes[25] & 0xff);

          // Requires the frame to reach index 25 + length, which holds the last hardware text
          // byte.
          if(bytes.length > bean.getHardwareVersionLength() + 25) {
            byte[] hardwareVersionByte = new byte[bean.getHardwareVersionLength()];
            System.arraycopy(bytes, bean.getHardwareVersionStartIndex(), hardwareVersionByte, 0,
                bean.getHardwareVersionLength());
            // Bytes become text with the platform default charset. A length of 0 gives an empty
            // string.
            bean.setHardwareVersion(new String(hardwareVersionByte));

            // With a hardware length of 0, decoding stops here, so compile time, device ID and
            // later fields stay unset.
            if (bean.getHardwareVersionLength() > 0) {
              if(bytes.length > bean.getHardwareVersionStartIndex() + bean.getHardwareVersionLength()){
                // The compile-time length byte is the one right after the hardware text, at 26 +
                // hardware length.
                bean.setCompileTimeLength(bytes[+
                    bean.getHardwareVersionStartIndex() + bean.getHardwareVersionLength()] & 0xff);
                // Uses >= because the compile text ends at index start + length - 1.
                if (bytes.length >= bean.getCompileTimeStartIndex() + bean.getCompileTimeLength()) {
                  byte[] compileTime = new byte[bean.getCompileTimeLength()];
                  System.arraycopy(bytes, bean.getCompileTimeStartIndex(), compileTime, 0,
                      bean.getCompileTimeLength());
                  bean.setCompileTime(new String(compileTime));

                  if (bytes.length >= +
                      bean.getCompileTimeStartIndex() + bean.getCompileTimeLength() + 6) {

                    // start is the first index after the compile text. Bytes start and start + 1
                    // are skipped, and the ID is the four bytes from start + 2 to start + 5 as
                    // uppercase hex. With hardware length 4 and compile length 8, start is 39 and
                    // the ID comes from indexes 41 to 44, which needs 45 bytes.
                    int start = bean.getCompileTimeStartIndex() + bean.getCompileTimeLength();
                    bean.setDeviceId(
                        String.format("%02X", bytes[start + 2]) +
                            String.format("%02X", bytes[start + 3]) +
                            String.format("%02X", bytes[start + 4]) +
                            String.format("%02X", bytes[start + 5])
                    );
                  }

                  if (bytes.length >= +
                      bean.getCompileTimeStartIndex() + bean.getCompileTimeLength() + 12) {

                    int start = bean.getCompileTimeStartIndex() + bean.getCompileTimeLength();
                    // Twelve hex digits from bytes start + 6 to start + 11; in the example above
                    // that is indexes 45 to 50, which needs 51 bytes.
                    bean.setLic(
                        String.format("%02X", bytes[start + 6]) +
                            String.format("%02X", bytes[start + 7]) +
                            String.format("%02X", bytes[start + 8]) +
                            String.format("%02X", bytes[start + 9]) +
                            String.format("%02X", bytes[start + 10]) +
                            String.format("%02X", bytes[start + 11])
                        );
                  }

                  if(bytes.length >= bean.getCompileTimeStartIndex()+ bean.getCompileTimeLength() + 13){
                    int start = bean.getCompileTimeStartIndex() + bean.getCompileTimeLength() + 12;
                    // Remote type byte at start + 12, which is index 51 in the example.
                    bean.setRemoteType(bytes[start] & 0xff);
                  }

                  if(bytes.length >= bean.getCompileTimeStartIndex()+ bean.getCompileTimeLength() + 14){
                    int start = bean.getCompileTimeStartIndex() + bean.getCompileTimeLength() + 13;
                    bean.setPkeSwitch(bytes[ start] & 0xff);
                    // A frame that reaches the PKE switch byte (index 52 in the example) no longer
                    // counts as short, so the flag set earlier is cleared.
                    bean.setShortCMD(false);
                  }

                  if(bytes.length >= bean.getCompileTimeStartIndex()+ bean.getCompileTimeLength() + 15){
                    int start = bean.getCompileTimeStartIndex() + bean.getCompileTimeLength() + 14;
                    // Door byte at start + 14; after this, isGetDoorStatus returns true.
                    bean.setDoorClosed(bytes[ start] & 0xff);
                  }

                  if(bytes.length >= bean.getCompileTimeStartIndex()+ bean.getCompileTimeLength() + 16){
                    int start = bean.getCompileTimeStartIndex() + bean.getCompileTimeLength() + 15;
                    // Window mode at start + 15 is stored as a signed byte, without masking.
                    bean.setWindowUpMode(bytes[ start]);
                  }else {
                    bean.setWindowUpMode((byte) 0xFF);
                  }
                }
              }
            }
          }
        }
      }
    }
    return bean;
  }

  public void setKeySupplyStatus(boolean bool){
    this.keySupplyStatus = bool;
  }

  public void setCmdDelayTime(int cmdDelayTime) {
    this.CmdDelayTime = cmdDelayTime;
  }

  public void setCMDSuccess(boolean cmdSuccess) {
    isCMDSuccess = cmdSuccess;
  }

  public void setRead(boolean read) {
    isRead = read;
  }

  public void setPowerSupplyDelay(boolean powerSupplyDelay) {
    isPowerSupplyDelay = powerSupplyDelay;
  }

  public void setPowerSupplyDelayTime(String powerSupplyDelayTime) {
    this.powerSupplyDelayTime = powerSupplyDelayTime;
  }

  public void setAutoRaiseWindow(boolean autoRaiseWindow) {
    isAutoRaiseWindow = autoRaiseWindow;
  }

  public void setAutoRaiseWindowTime(String autoRaiseWindowTime) {
    this.autoRaiseWindowTime = autoRaiseWindowTime;
  }

  public byte getWindowUpMode() {
    return windowUpMode;
  }

  public void setWindowUpMode(byte windowUpMode) {
    this.windowUpMode = windowUpMode;
  }

  public void setDoubleUnlock(boolean doubleUnlock) {
    isDoubleUnlock = doubleUnlock;
  }

  public void setIsDoubleTrunk(boolean doubleTrunk) {
    isDoubleTrunk = doubleTrunk;
  }


  public void setLockTime(int lockTime) {
    this.lockTime = lockTime;
    // Only the value 2 turns double lock on: setLockTime(2) sets it true and setLockTime(1) sets
    // it false. A later setDoubleLock call overrides this until the next setLockTime.
    setDoubleLock(lockTime == 0x02);
  }

  public void setDoubleLock(boolean doubleLock) {
    isDoubleLock = doubleLock;
  }

  public void setRssiPkeOpen(boolean rssiPkeOpen) {
    isRssiPkeOpen = rssiPkeOpen;
  }

  public void setDeviceMode(int deviceMode) {
    this.deviceMode = deviceMode;
  }

  public void setHoursOfAwayMode(int hoursOfAwayMode) {
    this.hoursOfAwayMode = hoursOfAwayMode;
  }

  public void setMinuteOfAwayMode(int minuteOfAwayMode) {
    this.minuteOfAwayMode = minuteOfAwayMode;
  }

  public void setSoftwareVersion(String softwareVersion) {
    this.softwareVersion = softwareVersion;
  }

  public void setHardwareVersionLength(int hardwareVersionLength) {
    this.hardwareVersionLength = hardwareVersionLength;
  }

  public void setHardwareVersion(String hardwareVersion) {
    this.hardwareVersion = hardwareVersion;
  }

  public void setCompileTimeLength(int compileTimeLength) {
    this.compileTimeLength = compileTimeLength;
  }

  public void setCompileTime(String compileTime) {
    this.compileTime = compileTime;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public boolean isPowerSupplyDelay() {
    return isPowerSupplyDelay;
  }

  public String getPowerSupplyDelayTime() {
    return powerSupplyDelayTime;
  }

  public boolean isAutoRaiseWindow() {
    return isAutoRaiseWindow;
  }

  public String getAutoRaiseWindowTime() {
    return autoRaiseWindowTime;
  }

  public boolean isDoubleUnlock() {
    return isDoubleUnlock;
  }

  public boolean getIsDoubleTrunk() {
    return isDoubleTrunk;
  }

  public int getLockTime() {
    return lockTime;
  }

  public boolean isDoubleLock() {
    return isDoubleLock;
  }

  public boolean isRssiPkeOpen() {
    return isRssiPkeOpen;
  }

  public int getDeviceMode() {
    return deviceMode;
  }

  public int getHoursOfAwayMode() {
    return hoursOfAwayMode;
  }

  public int getMinuteOfAwayMode() {
    return minuteOfAwayMode;
  }

  public String getSoftwareVersion() {
    return softwareVersion;
  }

  public int getHardwareVersionLength() {
    return hardwareVersionLength;
  }

  public String getHardwareVersion() {
    return hardwareVersion;
  }

  public int getCompileTimeLength() {
    return compileTimeLength;
  }

  public String getCompileTime() {
    return compileTime;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public int getProductType() {
    return productType;
  }

  public void setProductType(int productType) {
    this.productType = productType;
  }

  /**
   * Builds a product version number from bytes 17 and 20, and needs data of at least 21 bytes.
   * Returns -1 when any of bytes 17 to 20 has a hex digit from A to F, or when byte 17 is 00.
   */
  public static int parseVersion(byte[] data) {
    String version = String.format("%02X", data[17]) + String.format("%02X", data[18])
        + String.format("%02X", data[19]) + String.format("%02X", data[20]);
    if (version.matches("[0-9]+")) {
      // The hex text is read as decimal, so 0x12 counts as 12, not 18.
      int pv = Integer.parseInt(String.format("%02X", data[17]));
      int loadtype = Integer.parseInt(String.format("%02X", data[20]));
      if (pv < 1) {
        return -1;
      }
      // For bytes 02 00 00 05 this gives (2 - 1) * 100 + 5 = 105; when byte 17 is 01, the result
      // is just the last byte.
      return (pv - 1) * 100 + loadtype;
    }
    return -1;
  }

}
