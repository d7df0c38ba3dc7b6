/*
 * Combines an older and a newer queued change for one item, choosing how by the type codes of
 * both. merge puts the combined change in result[0] and returns false when it refuses the pair.
 * mergeUpdates builds the combined change by applying the older change and then the newer one to a
 * fresh change. Afterwards, a non-null result[0] ends with the larger sequence and the smaller
 * priority of the older change and itself.
 */
package unnamed;

/*
 * Merges two queued changes for the same item
 */

public final class ChangeMerger
{
	private static final LogCanvas log = LogCanvas.getInstance();

	/**
	 * Builds a new change rather than modifying either input.
	 */
	private static Change mergeUpdates(Change furtherChange,
			Change moreRecentChange)
	{
		// Do a copy
		Change newChange = new Change();

		// apply both changes, the more recent one last
		newChange.mergeFrom(furtherChange);
		newChange.mergeFrom(moreRecentChange);

		return newChange;
	}

	public final boolean merge(Change furtherChange,
			Change moreRecentChange, Change[] result, boolean replace)
	{

		boolean retval = true;

		if (((furtherChange.getType() == 1))
				&& (moreRecentChange.getType() == 1))
		{
			result[0] = mergeUpdates(furtherChange, moreRecentChange);
			result[0].setType(furtherChange.getType());

		}
		else if ((furtherChange.getType() == 1)
				&& (moreRecentChange.getType() == 2))
		{

			// A type-1 change without a payload is not merged; the newer change is copied instead
			// and given type 1.
			if (furtherChange.getPayload() != null)
			{
				result[0] = mergeUpdates(furtherChange, moreRecentChange);
				result[0].setType(furtherChange.getType());
			}
			else
			{
				result[0] =
					new Change(moreRecentChange.getId(), moreRecentChange.getFlags(),
							moreRecentChange.getSequence(), moreRecentChange.getData(),
							moreRecentChange.getAttributes());
				result[0].setType(furtherChange.getType());
			}
		}
		else if ((furtherChange.getType() == 1)
				&& (!replace)
				&& ((moreRecentChange.getType() == 3) || (moreRecentChange
						.getType() == 6)))
		{
			// Refused unless replace is set.
			retval = false;
		}
		else if (((furtherChange.getType() == 2))
				&& ((moreRecentChange.getType() == 2)))
		{

			result[0] = mergeUpdates(furtherChange, moreRecentChange);

		}
		else if ((furtherChange.getType() == 2)
				&& (!replace)
				&& ((moreRecentChange.getType() == 3) || (moreRecentChange
						.getType() == 6)))
		{
			retval = false;
		}
		else if (((furtherChange.getType() == 3) || (furtherChange
				.getType() == 6))
				&& ((moreRecentChange.getType() == 3) || (moreRecentChange
						.getType() == 6)))
		{
			// Copy of the newer change with the older one's type; for example, an older 6 and a
			// newer 3 give a type-6 copy of the newer change.
			result[0] =
				new Change(moreRecentChange.getId(), moreRecentChange.getFlags(),
						moreRecentChange.getSequence(), moreRecentChange.getData(),
						moreRecentChange.getAttributes());
			result[0].setType(furtherChange.getType());

		}
		else
		{
			if (replace)
			{
				result[0] = mergeUpdates(furtherChange, moreRecentChange);
			}
			else
			{
				log.error("Update type " + furtherChange.getType() + " unknown.");
				retval = false;
			}
		}

		if ((result[0] != null) && (furtherChange != null))
		{
			// For example, an older sequence of 7 over a merged sequence of 5 gives 7, and an
			// older priority of 2 under a merged priority of 4 gives 2.
			if (furtherChange.getSequence() > (result[0]).getSequence())
			{
				result[0].setSequence(furtherChange.getSequence());
			}

			// keep the smaller priority value of the two
			if (furtherChange.getPriority() < (result[0]).getPriority())
			{
				result[0].setPriority(furtherChange.getPriority());

			}
		}
		return retval;
	}

}
