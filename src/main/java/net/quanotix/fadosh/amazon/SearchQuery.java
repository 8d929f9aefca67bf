/*
 * Pairs a word appended to the search keyword with a genre URL suffix.
 */
package net.quanotix.fadosh.amazon;

class SearchQuery {
	final String option;
	final String genle;

	public SearchQuery(String option, String genle) {
		this.option = option;
		this.genle = genle;
	}
}
