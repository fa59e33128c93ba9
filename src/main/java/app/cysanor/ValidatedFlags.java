package app.cysanor;

import com.bririrex.app.sdk.sync.UiStatus;

public class ValidatedFlags {
    private boolean flagA = false;
    private boolean flagB = false;
    private long updateTime = System.currentTimeMillis();

    public void setFlagB(boolean flagB) {
        this.flagB = flagB;
        this.updateTime = System.currentTimeMillis();
    }

    public boolean isFlagBValid() {
        //flagB与flagA绑定
        if (isFlagAFresh()) {
            return this.flagB;
        }
        return false;
    }

    public void touch(boolean flagA) {
        this.updateTime = System.currentTimeMillis();
    }

    public boolean isFlagAFresh() {
        //flagA与updateTime实时同步，超过一段时间后，自动过期
        if (this.flagA) {
            this.flagA = System.currentTimeMillis() - this.updateTime < (UiStatus.timeoutMs * 1.1f);
        }

        //flagB与flagA绑定，flagA过期，flagB同步过期
        this.expireFlagB();

        return this.flagA;
    }

    public void expireFlagB() {
        if (!this.flagA) {
            this.flagB = false;
        }
    }

    public void setFlagA(boolean flagA) {
        this.flagA = flagA;
        this.updateTime = System.currentTimeMillis();

        //flagB与flagA绑定，flagA过期，flagB同步过期
        this.expireFlagB();
    }
}
