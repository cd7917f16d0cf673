/*
 * Describes the host product and its licence type as an ordered map. The name and version come
 * from the application properties, and the Data Center flag and edition come from the host
 * licence.
 */
package de.priritor.reconfigure.providers;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.HostLicenseInformation;

import de.priritor.reconfigure.api.SystemInformationApplicationProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class SystemInformationApplicationProviderImpl implements SystemInformationApplicationProvider {

    private final ApplicationProperties applicationProperties;
    private final HostLicenseInformation hostLicenseInformation;

    @Inject
    public SystemInformationApplicationProviderImpl(@ComponentImport final ApplicationProperties applicationProperties,
                                                    @ComponentImport final HostLicenseInformation hostLicenseInformation) {
        this.applicationProperties = applicationProperties;
        this.hostLicenseInformation = hostLicenseInformation;
    }

    @Override
    public Map<String, Object> getSystemInformationApplication() {
        // Insertion order puts the keys as product, version, dataCenter, edition.
        final Map<String, Object> information = new LinkedHashMap<>();
        information.put("product", applicationProperties.getDisplayName());
        information.put("version", applicationProperties.getVersion());
        information.put("dataCenter", hostLicenseInformation.isDataCenter());
        // An undefined edition is stored as an explicit null, so the "edition" key is always
        // present.
        information.put("edition", hostLicenseInformation.getEdition().isDefined() ? hostLicenseInformation.getEdition().get() : null);
        return information;
    }
}
