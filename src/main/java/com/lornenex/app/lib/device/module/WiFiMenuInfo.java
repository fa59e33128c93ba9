/*
 * Maps a Simple XML menu document whose root is a LIST element holding an optional CHK string and
 * a series of Item elements. Each item carries a command, a name and an optional MenuList whose
 * Option entries sit inline under it. The option class stores an index and an id as strings plus a
 * selected flag that is set only through its setter.
 */
package com.lornenex.app.lib.device.module;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Only a root element named exactly LIST maps to this class.
 */
@Root(name = "LIST")
public class WiFiMenuInfo {
    @Element(name = "CHK", required = false)
    private String CHK;
    /**
     * Item elements appear directly under LIST; unlike every other annotation in this file, this
     * one keeps Simple XML's default required setting instead of setting it to false.
     */
    @ElementList(entry = "Item", inline = true)
    private List<ItemBean> ItemList;

    public String getCHK() {
        return CHK;
    }

    public void setCHK(String CHK) {
        this.CHK = CHK;
    }

    public List<ItemBean> getItemList() {
        return ItemList;
    }

    public void setItemList(List<ItemBean> ItemList) {
        this.ItemList = ItemList;
    }

    /**
     * One menu entry; Cmd and Name are kept as strings, and an absent MenuList leaves the field
     * null.
     */
    public static class ItemBean {
        @Element(name = "Cmd", required = false)
        private String Cmd;
        @Element(name = "Name", required = false)
        private String Name;
        @Element(name = "MenuList", required = false)
        private MenuListBean MenuList;

        public String getCmd() {
            return Cmd;
        }

        public void setCmd(String Cmd) {
            this.Cmd = Cmd;
        }

        public String getName() {
            return Name;
        }

        public void setName(String Name) {
            this.Name = Name;
        }

        public MenuListBean getMenuList() {
            return MenuList;
        }

        public void setMenuList(MenuListBean MenuList) {
            this.MenuList = MenuList;
        }

        public static class MenuListBean {

            /**
             * Options sit directly inside MenuList with no wrapper; if there are none, the list
             * stays null.
             */
            @ElementList(entry = "Option", inline = true, name = "Option", required = false)
            private List<OptionBean> Option;

            public List<OptionBean> getOption() {
                return Option;
            }

            public void setOption(List<OptionBean> Option) {
                this.Option = Option;
            }

            /**
             * One choice within a menu; both its identifiers are strings, so any numeric
             * comparison needs a parse first.
             */
            public static class OptionBean {

                private String Index;
                private String Id;

                /**
                 * Starts false for each new option; nothing in this class sets it except
                 * setSelected.
                 */
                private boolean isSelected;

                public String getIndex() {
                    return Index;
                }

                public void setIndex(String Index) {
                    this.Index = Index;
                }


                public String getId() {
                    return Id;
                }

                public void setId(String id) {
                    Id = id;
                }

                public boolean isSelected() {
                    return isSelected;
                }

                public void setSelected(boolean selected) {
                    isSelected = selected;
                }

                public OptionBean() {
                }
            }
        }
    }
}
