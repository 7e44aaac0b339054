/*
 * Finds the index record nearest a point within a radius by walking an implicit balanced k-d tree.
 * Its split values are IndexHeader.offsets and its leaves are point records in the same file;
 * nearestIndex stays null when no point lies inside the radius.
 */
package com.elnevia.index;

import com.elnevia.common.vector.CartesianPoint;

import java.io.IOException;
import java.nio.ByteBuffer;

final class KdTreeSearch {

	private IndexHeader index;
	private long[] target;
	private long bestDistSq;
	Integer nearestIndex;

	KdTreeSearch(IndexHeader index, CartesianPoint point, int dist) {
		this.index = index;
		this.target = new long[] { point.x, point.y, point.z };
		this.nearestIndex = null;
		// Uses the same scale as the projected points: 1,000,000 m gives about 42,134,000 units,
		// and its square, about 1.8e15, fits in a long.
		long radius = (long) (dist / 6371000.0 * 2.68435455875e8);
		this.bestDistSq = radius * radius;
		search(0, 0, 0);
	}

	private void search(int level, int m, int j) {
		// Shifting version by level gives the number of leaves under a node, so a count of 1 means
		// m is a leaf record.
		int nodeCount = index.version >> level;
		if (nodeCount == 1) {
			// Each record is three ints, so leaves past recordCount / 3 are padding and are
			// skipped.
			if (m * 3 + 3 <= index.recordCount) {
				ByteBuffer buf = null;

				try {
					byte[] b = new byte[3 * 4];
					index.file.seek((index.offsets.length + 3 + (m * 3)) * 4); // header space + point index
					index.file.read(b);

					buf = ByteBuffer.wrap(b);
				} catch (IOException e) {
					e.printStackTrace();
				}

				long dx = buf.getInt(0) - target[0];
				long dy = buf.getInt(4) - target[1];
				long dz = buf.getInt(8) - target[2];
				long distSq = dx * dx + dy * dy + dz * dz;

				if (distSq < bestDistSq) {
					nearestIndex = m;
					bestDistSq = distSq;
				}
			}
			return;
		}
		long midval = index.offsets[j];
		long dim = target[level % 3] - midval;
		long distSq = dim * dim;
		// Axes cycle x, y, z by level. A side is visited when the target lies on it, or when the
		// split plane is no farther than the best squared distance so far.
		if (dim < 0L || distSq <= bestDistSq) {
			search(level + 1, m, j + 1);
		}
		if (dim > 0L || distSq <= bestDistSq) {
			// Split values are stored in preorder: a node's left subtree starts at j + 1 and its
			// right subtree nodeCount / 2 entries later.
			search(level + 1, m + nodeCount / 2, j + nodeCount / 2);
		}
	}
}
