/*
 * Maps a Simple XML document whose root is a Function element holding Cmd, Status and a List
 * element that directly contains Option entries, each describing one storage item by index, type,
 * driver, name, free size and total size. Every element is optional, so any missing number stays 0
 * and any missing string or nested object stays null. OptionBean is also Parcelable, so a parsed
 * entry can be placed in an Android Bundle or Intent; its write and read sides must list the
 * fields in the same order.
 */
package com.lornenex.app.lib.device.module;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Only a root element named exactly Function maps to this class.
 */
@Root(name = "Function")
public class SdCardInfo {
    /**
     * With required set to false, an absent Cmd or Status leaves the field at 0, so 0 cannot tell
     * a missing value from a real zero.
     */
    @Element(name = "Cmd", required = false)
    private int Cmd;
    @Element(name = "Status", required = false)
    private int Status;
    /**
     * Holds null when the response has no List element, so getList callers must check before
     * reaching the options.
     */
    @Element(name = "List", required = false)
    private ListBean List;

    public int getCmd() {
        return Cmd;
    }

    public void setCmd(int Cmd) {
        this.Cmd = Cmd;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int Status) {
        this.Status = Status;
    }

    public ListBean getList() {
        return List;
    }

    public void setList(ListBean List) {
        this.List = List;
    }

    public static class ListBean {
        /**
         * Inline means each Option element sits directly inside List with no wrapper of its own;
         * if there are none, the field stays null rather than becoming an empty list.
         */
        @ElementList(entry = "Option",inline = true, name = "Option", required = false)
        private ArrayList<OptionBean> Option;

        public ArrayList<OptionBean> getOption() {
            return Option;
        }

        public void setOption(ArrayList<OptionBean> Option) {
            this.Option = Option;
        }

        /**
         * One storage entry, readable from XML and also passable between Android components as a
         * Parcelable.
         */
        public static class OptionBean implements Parcelable {
            @Element(name = "Index", required = false)
            private int Index;
            @Element(name = "Type", required = false)
            private int Type;
            @Element(name = "Driver", required = false)
            private String Driver;
            @Element(name = "Name", required = false)
            private String Name;
            @Element(name = "FreeSize", required = false)
            private long FreeSize;
            @Element(name = "TotalSize", required = false)
            private long TotalSize;

            public int getIndex() {
                return Index;
            }

            public void setIndex(int Index) {
                this.Index = Index;
            }

            public int getType() {
                return Type;
            }

            public void setType(int Type) {
                this.Type = Type;
            }

            public String getDriver() {
                return Driver;
            }

            public void setDriver(String Driver) {
                this.Driver = Driver;
            }

            public String getName() {
                return Name;
            }

            public void setName(String Name) {
                this.Name = Name;
            }

            public long getFreeSize() {
                return FreeSize;
            }

            public void setFreeSize(long FreeSize) {
                this.FreeSize = FreeSize;
            }

            public long getTotalSize() {
                return TotalSize;
            }

            public void setTotalSize(long TotalSize) {
                this.TotalSize = TotalSize;
            }

            /**
             * Public no-argument constructor that the XML parser can use to create an entry before
             * filling its fields.
             */
            public OptionBean() {
            }

            @Override
            public int describeContents() {
                // Returns 0 because no field holds a file descriptor.
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Writes int, int, string, string, long, long; the Parcel constructor must read
                // them back in this same order, or every later field gets the wrong bytes.
                dest.writeInt(this.Index);
                dest.writeInt(this.Type);
                dest.writeString(this.Driver);
                dest.writeString(this.Name);
                dest.writeLong(this.FreeSize);
                dest.writeLong(this.TotalSize);
            }

            /**
             * Rebuilds an entry by reading fields in exactly the order writeToParcel wrote them;
             * Driver and Name come back as null if they were written as null.
             */
            protected OptionBean(Parcel in) {
                this.Index = in.readInt();
                this.Type = in.readInt();
                this.Driver = in.readString();
                this.Name = in.readString();
                this.FreeSize = in.readLong();
                this.TotalSize = in.readLong();
            }

            /**
             * Android looks up this static field by the name CREATOR to turn parcels back into
             * entries and to size arrays of them.
             */
            public static final Creator<OptionBean> CREATOR = new Creator<OptionBean>() {
                @Override
                public OptionBean createFromParcel(Parcel source) {
                    return new OptionBean(source);
                }

                @Override
                public OptionBean[] newArray(int size) {
                    return new OptionBean[size];
                }
            };
        }
    }
}
