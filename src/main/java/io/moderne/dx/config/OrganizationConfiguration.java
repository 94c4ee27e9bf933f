package io.moderne.dx.config;

import io.moderne.dx.types.CommitOption;

import java.time.Duration;
import java.util.List;

/**
 * Where the organization GraphQL server is and how often the organization-to-repository map is
 * synced from it.
 */
public class OrganizationConfiguration {

    private String url;

    private boolean skipSsl;

    private Duration syncInterval = Duration.ofMinutes(5);

    // Used when the server gives an organization no commit options.
    private List<CommitOption> defaultCommitOptions = List.of(CommitOption.values());

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSkipSsl() {
        return skipSsl;
    }

    public void setSkipSsl(boolean skipSsl) {
        this.skipSsl = skipSsl;
    }

    public Duration syncIntervalDuration() {
        return syncInterval;
    }

    public void setSyncInterval(Duration syncInterval) {
        this.syncInterval = syncInterval;
    }

    public List<CommitOption> getDefaultCommitOptions() {
        return defaultCommitOptions;
    }

    public void setDefaultCommitOptions(List<CommitOption> defaultCommitOptions) {
        this.defaultCommitOptions = defaultCommitOptions;
    }
}
