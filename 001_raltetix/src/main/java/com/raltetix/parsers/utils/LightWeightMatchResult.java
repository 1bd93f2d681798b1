/*
 * Holds a fixed snapshot of a regex match as three parallel arrays indexed by group number, with
 * group 0 being the whole match. It can be built from a single offset and text, from ready-made
 * arrays, or by copying every group out of a Matcher. The MatchResult accessors index those arrays
 * directly, and equals, hashCode and toString work from the same data.
 */
package com.raltetix.parsers.utils;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class LightWeightMatchResult implements MatchResult {

	private int[] starts_;
	
	private int[] ends_;
	
	private String[] groups_;
	
	/**
	 * Builds a match with no capturing groups, e.g. offset 5 and "abc" give start 5, end 8 and
	 * groupCount 0.
	 */
	public LightWeightMatchResult(int offset, String match) {
		starts_ = new int[] {offset};
		ends_ = new int[] {offset + match.length()};
		groups_ = new String[] {match};
	}
	
	/**
	 * The arrays are kept as given and must have equal length, one entry per group including group
	 * 0.
	 */
	public LightWeightMatchResult(int[] starts, int[] ends, String[] groups) {
		starts_ = starts;
		ends_ = ends;
		groups_ = groups;
	}
	
	/**
	 * The matcher must hold a successful match, since start, end and group throw otherwise;
	 * groupCount plus one covers group 0.
	 */
	public LightWeightMatchResult(Matcher matcher) {
		int n = matcher.groupCount() + 1;
		
		starts_ = new int[n];
		ends_ = new int[n];
		groups_ = new String[n];
		
		for (int i = 0; i < n; i++) {
			starts_[i] = matcher.start(i);
			ends_[i] = matcher.end(i);
			groups_[i] = matcher.group(i);
		}
	}
	

	public int start() {
		return starts_[0];
	}

	public int start(int group) {
		return starts_[group];
	}

	public int end() {
		return ends_[0];
	}

	public int end(int group) {
		return ends_[group];
	}

	public String group() {
		return groups_[0];
	}

	public String group(int group) {
		return groups_[group];
	}

	public int groupCount() {
		return groups_.length - 1;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		
		// Two instances are equal when all three arrays match element by element; hashCode hashes
		// the same arrays.
		if (other instanceof LightWeightMatchResult) {
			LightWeightMatchResult castOther = (LightWeightMatchResult) other;
			return new EqualsBuilder().append(starts_, castOther.starts_)
				.append(ends_, castOther.ends_).append(groups_, castOther.groups_)
				.isEquals();
		} else if (other instanceof MatchResult) {
			// Any other MatchResult is compared by group count and then by the start, end and text
			// of each group.
			MatchResult otherMatch = (MatchResult) other;
			if (otherMatch.groupCount() != groupCount()) {
				return false;
			}
			
			for (int i = 0; i < starts_.length; i++) {
				if (otherMatch.start(i) != starts_[i]) {
					return false;
				}
				if (otherMatch.end(i) != ends_[i]) {
					return false;
				}
				if (!otherMatch.group(i).equals(groups_[i])) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(starts_).append(ends_)
			.append(groups_).toHashCode();
	}

	@Override
	public String toString() {
		// Writes one line per group as its text followed by its span, e.g. "abc (5 - 8)".
		StringBuffer output = new StringBuffer();
		for (int i = 0; i < groups_.length; i++) {
			output.append(group(i));
			output.append(" (");
			output.append(start(i));
			output.append(" - ");
			output.append(end(i));
			output.append(")\n");
		}
		
		return output.toString();
	}
	
	
}
