package unnamed;

import java.util.regex.MatchResult;

public final class MatchGroups {
	private final MatchResult result;

	public MatchGroups(MatchResult result) {
		this.result = result;
	}

	/** The text of group index; group 0 is the whole match. */
	public final String get(int index) {
		return this.result.group(index);
	}
}
