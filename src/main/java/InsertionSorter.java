/**
 * Implements the class to execute the insertion sort algorithm.
 */
final class InsertionSorter {
	/**
	 * Sorts given array of ContactEdge by their coordinate using insertion sort.
	 * 
	 * Only the elements from the start of the array up to the given sort size are sorted.
	 * 
	 * @param contactEdges array to sort
	 * @param sortSize maximum number of elements in the given array to consider for sorting
	 */
	static void sort(final ContactEdge[] contactEdges, final int sortSize) {
		// A single element is already sorted.
		if (sortSize == 1) {
			return;
		}

		// Sorts ascending, and the strict comparison keeps equal coordinates in order; a sortSize
		// of zero or less sorts nothing.
		for (int i = 1; i < sortSize; i++) {
			final ContactEdge val = contactEdges[i];

			if (contactEdges[i - 1].coordinate > val.coordinate) {
				int j = i;

				// A do-while is used because the first comparison is already made above.
				do {
					contactEdges[j] = contactEdges[j - 1];
					--j;
				} while (j > 0 && contactEdges[j - 1].coordinate > val.coordinate);

				contactEdges[j] = val;
			}
		}
	}

	InsertionSorter(final KRCR world) {
	}
}
