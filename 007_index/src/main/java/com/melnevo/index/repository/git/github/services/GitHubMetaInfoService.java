package com.melnevo.index.repository.git.github.services;

import com.melnevo.index.repository.git.github.data.MetaInfo;

import java.io.IOException;

import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.GitHubRequest;
import org.eclipse.egit.github.core.service.GitHubService;

/**
 * {@link GitHubService} implementation to get meta infos of a github enterprise instance
 */
public class GitHubMetaInfoService extends GitHubService {

	private static final String SEGMENT_META = "/meta";

    /**
     * Creates GitHub meta info service using the given client.
     *
     * @param client client
     */
    public GitHubMetaInfoService(GitHubClient client) {
        super(client);
    }

	/**
	 * Fetches the meta information to identify the version of a GitHub enterprise instance
	 *
	 * @return {@link MetaInfo} with the version of this GitHub enterprise instance
	 * @throws IOException in case there is an error in the calls
	 */
	public MetaInfo getMetaInfoForEnterpriseInstance() throws IOException {
		GitHubRequest request = createRequest();
		request.setUri(SEGMENT_META);
		request.setType(MetaInfo.class);
		// The caller must hand in a client pointed at the enterprise API root; the response body
		// is cast directly to MetaInfo.
		return (MetaInfo) client.get(request).getBody();
	}

}
