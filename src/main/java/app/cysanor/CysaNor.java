package app.cysanor;

public class CysaNor {
    private boolean flagA = false;
    private boolean flagB = false;
    private long createTime = System.currentTimeMillis();

    public CysaNor() {
    }

    public CysaNor(boolean flagA, boolean flagB) {
        this.flagA = flagA;
        this.flagB = flagB;
    }

    public void enableFlagB() {
        this.flagB = true;
    }

    public boolean isFlagB() { return this.flagB; }

    public boolean isFlagA() {
        return this.flagA;
    }

    public boolean isExpired() { return (System.currentTimeMillis() - this.createTime) >= 5*60*1000; }

    public void enableFlagA() { this.flagA = true; }
}
