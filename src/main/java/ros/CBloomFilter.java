package ros;

import java.util.BitSet;

/**
 * Bloom filter over byte arrays: k bit positions per value from two seeded FNV-1a hashes (double hashing).
 */
public class CBloomFilter {

	final int seed;
	final int bits;
	final int hashes;
	final BitSet bitSet;

	CBloomFilter(int seed, int bits, int hashes) {
		this.seed = seed;
		this.bits = bits;
		this.hashes = hashes;
		bitSet = new BitSet(bits);
	}

	static int hash(byte[] data, int seed) {
		int h = 0x811c9dc5 ^ (seed * 0x9e3779b9);
		for (byte b : data) {
			h ^= (b & 0xff);
			h *= 0x01000193;
		}
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		return h;
	}

	int position(byte[] data, int i) {
		return Math.floorMod(hash(data, seed) + i * (hash(data, seed + 1) | 1), bits);
	}

	synchronized void add(byte[] data) {
		for (int i = 0; i < hashes; i++) {
			bitSet.set(position(data, i));
		}
	}

	synchronized boolean contains(byte[] data) {
		for (int i = 0; i < hashes; i++) {
			if (!bitSet.get(position(data, i))) {
				return false;
			}
		}
		return true;
	}
}
