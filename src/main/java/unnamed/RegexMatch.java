package unnamed;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

/** One match of a pattern in input, kept apart from the matcher that found it. */
public final class RegexMatch {
	private final MatchResult result;

	public RegexMatch(Matcher matcher, String input) {
		this.result = matcher.toMatchResult();
	}

	public final MatchGroups getGroupValues() {
		return new MatchGroups(this.result);
	}
}
