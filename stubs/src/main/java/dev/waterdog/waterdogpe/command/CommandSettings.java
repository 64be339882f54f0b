// Stand-in for the WaterdogPE API (dev.waterdog.waterdogpe), for running FoxGate outside a proxy. Only what FoxGate calls.
package dev.waterdog.waterdogpe.command;

public class CommandSettings {

    private final String[] aliases;

    private CommandSettings(String[] aliases) {
        this.aliases = aliases;
    }

    public String[] getAliases() {
        return aliases;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String[] aliases = new String[0];

        /** Shown in help screens, which the stand-in has none of. */
        public Builder setDescription(String description) {
            return this;
        }

        /** Shown in help screens, which the stand-in has none of. */
        public Builder setUsageMessage(String usageMessage) {
            return this;
        }

        public Builder setAliases(String[] aliases) {
            this.aliases = aliases;
            return this;
        }

        public CommandSettings build() {
            return new CommandSettings(aliases);
        }
    }
}
