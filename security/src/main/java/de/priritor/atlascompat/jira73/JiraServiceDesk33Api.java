package de.priritor.atlascompat.jira73;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlascompat.jira8.JiraServiceDesk4Api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service Desk 3.3 and later 3.x: the host's Service Desk services are reached with the calls of the 4.x API.
 */
public class JiraServiceDesk33Api extends JiraServiceDesk4Api
{
    private static final Logger logger = LoggerFactory.getLogger(JiraServiceDesk33Api.class);

    /**
     * Differs from the 4.x implementation only in its logger. The component checks come from the
     * 4.x constructor.
     */
    public JiraServiceDesk33Api() throws AtlasCompatApiException
    {
        super();
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }
}
