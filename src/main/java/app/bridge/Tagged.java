package app.bridge;

import app.audience.ClientContextFacts;

import java.util.List;

/**
 * The status client: fetches the interview statuses of the given studies.
 */
public interface Tagged {
    Outcome fetchStatuses(List<String> studyIds, ClientContextFacts facts, SdkConfig config);
}
