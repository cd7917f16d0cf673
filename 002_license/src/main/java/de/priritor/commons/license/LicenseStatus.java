package de.priritor.commons.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

public class LicenseStatus {
    private final boolean licensed;
    private final String message;
    private final boolean evaluation;
    private final boolean warning;
    private final boolean enforced;

    public static LicenseStatusBuilder builder() {
        return new LicenseStatusBuilder();
    }

    public static LicenseStatusBuilder builder(PluginLicense pluginLicense) {
        return new LicenseStatusBuilder(pluginLicense);
    }

    private LicenseStatus(boolean licensed, boolean evaluation, boolean warning, boolean enforced, String message) {
        this.licensed = licensed;
        this.message = message;
        this.evaluation = evaluation;
        this.warning = warning;
        this.enforced = enforced;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public String getMessage() {
        return message;
    }

    public boolean isEvaluation() {
        return evaluation;
    }

    public boolean isWarning() {
        return warning;
    }

    public boolean isEnforced() {
        return enforced;
    }

    public static class LicenseStatusBuilder {
        private boolean licensed = false;
        private boolean evaluation = false;
        private boolean warning = false;
        private boolean enforced = true;
        private String message = "";

        public LicenseStatusBuilder() {

        }

        public LicenseStatusBuilder(PluginLicense pluginLicense) {
            this.licensed = pluginLicense.isValid();
            this.evaluation = pluginLicense.isEvaluation();
        }

        public LicenseStatusBuilder licensed(boolean licensed) {
            this.licensed = licensed;
            return this;
        }

        public LicenseStatusBuilder message(String message) {
            this.message = message;
            return this;
        }

        public LicenseStatusBuilder evaluation(boolean evaluation) {
            this.evaluation = evaluation;
            return this;
        }

        public LicenseStatusBuilder warning(boolean warning) {
            this.warning = warning;
            return this;
        }

        public LicenseStatusBuilder enforced(boolean enforced) {
            this.enforced = enforced;
            return this;
        }


        public LicenseStatus build() {
            return new LicenseStatus(licensed, evaluation, warning, enforced, message);
        }
    }
}
