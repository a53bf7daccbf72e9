package unnamed;

import java.util.List;

public interface UriListCallback {
	/** Takes the result maps of one batch of URIs, on the main thread. */
	void onResult(List results);
}
