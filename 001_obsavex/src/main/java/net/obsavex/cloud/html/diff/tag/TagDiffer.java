/*
 * Turns the difference between two atom sequences into clear, removed and added text parts sent to
 * a TextDiffOutput. diff finds the differences with RangeDifferencer and merges same-kind ones
 * separated by short gaps. It writes each merged difference as a removed part, then an added part.
 * The unchanged stretches between differences go through diffRange, which copies plain atoms as
 * clear text and diffs atoms with internal identifiers argument by argument.
 */
package net.obsavex.cloud.html.diff.tag;

import java.util.LinkedList;
import java.util.List;

import net.obsavex.cloud.html.diff.compare.rangedifferencer.RangeDifference;
import net.obsavex.cloud.html.diff.compare.rangedifferencer.RangeDifferencer;
import net.obsavex.cloud.html.diff.output.TextDiffOutput;
import net.obsavex.cloud.html.diff.output.TextDiffer;

public class TagDiffer implements TextDiffer
{

	private TextDiffOutput output;

	public TagDiffer(TextDiffOutput output)
	{
		this.output = output;
	}

	public void diff(IAtomSplitter comparator1, IAtomSplitter comparator2) throws Exception
	{
		// Gaps between differences are checked on the old sequence, so comparator1 is passed to
		// the merge.
		List<RangeDifference> difference = mergeDifferences(RangeDifferencer.findDifferences(comparator1, comparator2),
		        comparator1);

		int lastRight = 0;
		int lastLeft = 0;
		for (int i = 0; i < difference.size(); i++)
		{
			// Writes the unchanged stretch from the previous difference's end up to this one's
			// start first, so output keeps document order.
			diffRange(lastLeft, (difference.get(i)).leftStart(), lastRight, (difference.get(i)).rightStart(),
			        comparator1, comparator2);
			String textOld = comparator1.substring((difference.get(i)).leftStart(), (difference.get(i)).leftEnd());
			String textNew = comparator2.substring((difference.get(i)).rightStart(), (difference.get(i)).rightEnd());
			if ((difference.get(i)).leftLength() > 0)
			{
				output.addRemovedPart(textOld);
			}
			if ((difference.get(i)).rightLength() > 0)
			{
				output.addAddedPart(textNew);
			}
			lastRight = (difference.get(i)).rightEnd();
			lastLeft = (difference.get(i)).leftEnd();
		}

		// Trailing unchanged atoms are flushed; with no differences both counters stay 0 and the
		// whole input goes through diffRange.
		if (lastRight < comparator2.getRangeCount())
		{
			diffRange(lastLeft, comparator1.getRangeCount(), lastRight, comparator2.getRangeCount(), comparator1,
			        comparator2);
		}
	}

	/**
	 * Both indices advance together and only end1 bounds the loop, so the two stretches are
	 * expected to hold the same number of atoms.
	 */
	private void diffRange(int start1, int end1, int start2, int end2, IAtomSplitter comparator1,
	        IAtomSplitter comparator2) throws Exception
	{
		StringBuilder sameRange = new StringBuilder();

		while (start1 < end1)
		{
			// Consecutive atoms without internal identifiers on either side are joined and written
			// as one clear part, taken from the new side.
			while (start1 < end1 && !comparator2.getAtom(start2).hasInternalIdentifiers()
			        && !comparator1.getAtom(start1).hasInternalIdentifiers())
			{
				sameRange.append(comparator2.getAtom(start2).getFullText());
				start1++;
				start2++;
			}

			if (sameRange.length() > 0)
			{
				output.addClearPart(sameRange.toString());
				sameRange.setLength(0);
			}

			if (start1 >= end1)
			{
				break;
			}

			// An atom with internal identifiers is split into arguments and diffed; differences
			// within 2 arguments of each other are merged into one.
			ArgumentComparator tagArgumentsOld = new ArgumentComparator(comparator1.getAtom(start1).getFullText());
			ArgumentComparator tagArgumentsNew = new ArgumentComparator(comparator2.getAtom(start2).getFullText());
			List<RangeDifference> differences = mergeNearbyDifferences(RangeDifferencer.findDifferences(
			        tagArgumentsOld, tagArgumentsNew), 2);

			int lastEnd2 = 0;
			for (int i = 0; i < differences.size(); i++)
			{
				// lastEnd2 follows the new side only, so unchanged arguments are written from the
				// new atom's text.
				if (lastEnd2 < (differences.get(i)).rightStart())
				{
					output.addClearPart(tagArgumentsNew.substring(lastEnd2, (differences.get(i)).rightStart()));
				}
				if ((differences.get(i)).leftLength() > 0)
				{
					output.addRemovedPart(tagArgumentsOld.substring((differences.get(i)).leftStart(),
					        (differences.get(i)).leftEnd()));
				}
				if ((differences.get(i)).rightLength() > 0)
				{
					output.addAddedPart(tagArgumentsNew.substring((differences.get(i)).rightStart(),
					        (differences.get(i)).rightEnd()));
				}
				lastEnd2 = (differences.get(i)).rightEnd();
			}
			if (lastEnd2 < tagArgumentsNew.getRangeCount())
			{
				output.addClearPart(tagArgumentsNew.substring(lastEnd2));
			}

			start1++;
			start2++;
		}
	}

	/**
	 * Joins runs of same-kind differences across gaps in the left sequence. A gap may hold any
	 * number of DelimiterAtom entries. It may also hold up to 2 other atoms when the running
	 * difference spans more than 5 atoms, or 3 when it spans more than 10. Example: a difference
	 * over 0..8 (size 8) followed by one at 11, with atom 8 a delimiter and atoms 9 and 10 not,
	 * uses the allowance of 2 and merges.
	 */
	private List<RangeDifference> mergeDifferences(RangeDifference[] differences, IAtomSplitter comparator)
	{
		List<RangeDifference> result = new LinkedList<RangeDifference>();
		for (int i = 0; i < differences.length; i++)
		{
			int startLeft = differences[i].leftStart();
			int endLeft = differences[i].leftEnd();
			int startRight = differences[i].rightStart();
			int endRight = differences[i].rightEnd();
			int kind = differences[i].kind();
			int parsePos = endLeft;
			boolean canMergeMore = true;
			while (canMergeMore && ((i + 1) < differences.length) && ((differences[i + 1]).kind() == kind))
			{
				int nearbyAtomAllow = 0;
				int size = Math.max(endLeft - startLeft, endRight - startRight);
				if (size > 5)
				{
					if (size > 10)
					{
						nearbyAtomAllow = 3;
					}
					else
					{
						nearbyAtomAllow = 2;
					}
				}
				// The countdown is only reached for non-delimiter atoms because the instanceof
				// test short-circuits it.
				while (parsePos < (differences[i + 1]).leftStart()
				        && (comparator.getAtom(parsePos) instanceof DelimiterAtom || (nearbyAtomAllow-- > 0)))
				{
					parsePos++;
				}

				if (parsePos == (differences[i + 1]).leftStart())
				{
					endLeft = (differences[i + 1]).leftEnd();
					endRight = (differences[i + 1]).rightEnd();
					parsePos = endLeft;
					i++;
				}
				else
				{
					canMergeMore = false;

					// Throws IllegalStateException when the non-delimiter atom that stopped the
					// merge has the text of a single space.
					if (!(comparator.getAtom(parsePos) instanceof DelimiterAtom)
					        && comparator.getAtom(parsePos).getFullText().equals(" "))
					{
						throw new IllegalStateException("space found aiaiai");
					}
				}
			}
			result.add(new RangeDifference(kind, startRight, endRight - startRight, startLeft, endLeft - startLeft));
		}
		return result;
	}

	/**
	 * Merges same-kind neighbours when the next starts within nearby positions of the current end
	 * on both sides; with nearby 2 and end 5, a start of 7 merges but 8 does not.
	 */
	private List<RangeDifference> mergeNearbyDifferences(RangeDifference[] differences, int nearby)
	{
		List<RangeDifference> result = new LinkedList<RangeDifference>();
		for (int i = 0; i < differences.length; i++)
		{
			int startLeft = differences[i].leftStart();
			int endLeft = differences[i].leftEnd();
			int startRight = differences[i].rightStart();
			int endRight = differences[i].rightEnd();
			int kind = differences[i].kind();
			while (((i + 1) < differences.length) && ((differences[i + 1]).kind() == kind)
			        && ((differences[i + 1]).leftStart() <= endLeft + nearby)
			        && ((differences[i + 1]).rightStart() <= endRight + nearby))
			{
				endLeft = (differences[i + 1]).leftEnd();
				endRight = (differences[i + 1]).rightEnd();
				i++;
			}
			result.add(new RangeDifference(kind, startRight, endRight - startRight, startLeft, endLeft - startLeft));
		}
		return result;
	}
}
