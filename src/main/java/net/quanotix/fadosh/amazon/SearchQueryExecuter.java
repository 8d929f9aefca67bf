/*
 * Runs each SearchQuery against the keyword and gathers at most five pairs, leaving out the last
 * threshold results of each search.
 */
package net.quanotix.fadosh.amazon;

import java.util.ArrayList;

class  SearchQueryExecuter {
	private ArrayList<SearchQuery> pareList;
	private int threshold;

	SearchQueryExecuter(ArrayList<SearchQuery> pareList, int threshold) {
		this.pareList = pareList;
		this.threshold = threshold;
	}

	ArrayList<String[]> getItemsASIN(String q) {
		ArrayList<String[]> list = new ArrayList<>();
		for (SearchQuery etr : pareList) {
			ArrayList<String[]> asinList = AmazonUtil.getSearcingItemsASIN(q + etr.option, etr.genle);
			// With threshold 2 and four results, i runs from 2 to 3, so items 0 and 1 are taken.
			for (int i=threshold; i<asinList.size(); i++) {
				list.add(asinList.get(i-threshold));
				if (list.size() >= 5) {
					return list;
				}
			}
		}
		return list;
	}
}
