/*
 * Config migration that moves blocker.known.proxies.residential_proxies into the enable key of a
 * residential_proxy section, then deletes the old key so nothing is left at that path.
 */
package valvolix.foxgate.utils.migrations;

import static valvolix.foxgate.libs.eu.okaeri.configs.migrate.ConfigMigrationDsl.*;

import valvolix.foxgate.libs.eu.okaeri.configs.migrate.builtin.NamedMigration;

public class C0008_ResidentialProxy_new_structure extends NamedMigration {
    
    public C0008_ResidentialProxy_new_structure() {
        
        super(
            "Migrate to new Residential Proxy structure in IPRange configuration",
            move("blocker.known.proxies.residential_proxies","blocker.known.proxies.residential_proxy.enable"),
            delete("blocker.known.proxies.residential_proxies")
        );
        
    }
    
}
