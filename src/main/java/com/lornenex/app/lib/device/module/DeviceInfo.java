/*
 * Maps a device information reply whose XML root element is "Function" to a Serializable bean,
 * with hardware, customer and version details as optional string elements. Because the root does
 * not set strict to false, unknown elements are handled by the library's default strictness rather
 * than skipped.
 */
package com.lornenex.app.lib.device.module;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Function")
public class DeviceInfo implements Serializable {
    /**
     * A fixed id keeps serialized instances readable after compatible class changes. Changing it
     * makes old serialized data fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -7552977170732107140L;
    /**
     * Element names come from field names, including case, so the XML must use ssId, Cmd, Status
     * and so on exactly as spelled here.
     */
    @Element(required = false)
    private String ssId;
    @Element(required = false)
    private String Cmd;
    @Element(required = false)
    private String Status;
    @Element(required = false)
    private String CustName;
    @Element(required = false)
    private String CustCode;
    @Element(required = false)
    private String BrandCode;
    @Element(required = false)
    private String Board;
    @Element(required = false)
    private String Chip;
    @Element(required = false)
    private String SDK;
    @Element(required = false)
    private String LCD;
    @Element(required = false)
    private String Cat;
    @Element(required = false)
    private String MAC;
    @Element(required = false)
    private String CmdVer;
    @Element(required = false)
    private String Type;
    /**
     * A bare String in an expression inside this class means this field, not the type.
     */
    @Element(required = false)
    private String String;

    public DeviceInfo() {
    }

    /**
     * Parameters that differ from their field only in case, such as cmd and Cmd, are assigned
     * without this. SDK, LCD and MAC share their field's name and need this. The final line stores
     * the string parameter into the String field.
     */
    public DeviceInfo(String ssId, String cmd, String status, String custName, String custCode, String brandCode,
                      String board, String chip, String SDK, String LCD, String cat, String MAC, String cmdVer, String type,
                      String string) {
        this.ssId = ssId;
        Cmd = cmd;
        Status = status;
        CustName = custName;
        CustCode = custCode;
        BrandCode = brandCode;
        Board = board;
        Chip = chip;
        this.SDK = SDK;
        this.LCD = LCD;
        Cat = cat;
        this.MAC = MAC;
        CmdVer = cmdVer;
        Type = type;
        String = string;
    }

    public String getSsId() {
        return ssId;
    }

    public void setSsId(String ssId) {
        this.ssId = ssId;
    }

    public String getCmd() {
        return Cmd;
    }

    /**
     * The parameter has the same name as the field, so this. is needed, or the assignment would
     * only reassign the parameter.
     */
    public void setCmd(String Cmd) {
        this.Cmd = Cmd;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String Status) {
        this.Status = Status;
    }

    public String getCustName() {
        return CustName;
    }

    public void setCustName(String CustName) {
        this.CustName = CustName;
    }

    public String getCustCode() {
        return CustCode;
    }

    public void setCustCode(String CustCode) {
        this.CustCode = CustCode;
    }

    public String getBrandCode() {
        return BrandCode;
    }

    public void setBrandCode(String BrandCode) {
        this.BrandCode = BrandCode;
    }

    public String getBoard() {
        return Board;
    }

    public void setBoard(String Board) {
        this.Board = Board;
    }

    public String getChip() {
        return Chip;
    }

    public void setChip(String Chip) {
        this.Chip = Chip;
    }

    public String getSDK() {
        return SDK;
    }

    public void setSDK(String SDK) {
        this.SDK = SDK;
    }

    public String getLCD() {
        return LCD;
    }

    public void setLCD(String LCD) {
        this.LCD = LCD;
    }

    public String getCat() {
        return Cat;
    }

    public void setCat(String Cat) {
        this.Cat = Cat;
    }

    public String getMAC() {
        return MAC;
    }

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

    public String getCmdVer() {
        return CmdVer;
    }

    public void setCmdVer(String CmdVer) {
        this.CmdVer = CmdVer;
    }

    public String getType() {
        return Type;
    }

    public void setType(String Type) {
        this.Type = Type;
    }

    public String getString() {
        return String;
    }

    public void setString(String String) {
        this.String = String;
    }

    /**
     * ssId, Type and String are left out of this text, so instances that differ only in those
     * fields print the same.
     */
    @Override
    public String toString() {
        return "{" +
                "Cmd='" + Cmd + '\'' +
                ", Status='" + Status + '\'' +
                ", CustName='" + CustName + '\'' +
                ", CustCode='" + CustCode + '\'' +
                ", BrandCode='" + BrandCode + '\'' +
                ", Board='" + Board + '\'' +
                ", Chip='" + Chip + '\'' +
                ", SDK='" + SDK + '\'' +
                ", LCD='" + LCD + '\'' +
                ", Cat='" + Cat + '\'' +
                ", MAC='" + MAC + '\'' +
                ", CmdVer='" + CmdVer + '\'' +
                '}';
    }
}
