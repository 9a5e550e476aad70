/*
 * Supplies move texts for a fixed set of game outcomes, used to drive bot games. loadGameSequences
 * builds a map from every GameSequence to an ordered set that starts with that outcome's built-in
 * text, then adds texts read from a tab-separated classpath resource. selectRandomSequence picks
 * one text from such a map, for a given outcome or for a random one. The class keeps no state of
 * its own; the map belongs to the caller.
 */
package com.dorvolio.live.util.config;

import com.dorvolio.live.tools.Assert;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Class <code>GameSequenceConfig</code> is used to work with bots moves, 
 * when testing the server
 */
public class GameSequenceConfig {

	public static final String DEFAULT_SEQUNCES_FILENAME = "com/dorvolio/live/client/demo/GameResultTest.txt";

	/**
	 * Each constant pairs a lookup key with a built-in move text. The key is compared against the
	 * two result codes of a resource line joined together. The built-in text is used even when the
	 * resource cannot be read.
	 */
	public static enum GameSequence {
		WHITE_CHECKMATED("21",
				"mu0KdN70fA!TNL2ULt9Vjr5Qbq8!cjZRjKRKqHWOHY0YgvKCtsCvovYRecXHAtTJsaV2ksRqckQGuCJDtfHzsz2adaqziqzIkj6SrzIBjbGrqyrapF45fO5zbcBnCKnvFNvhOfhf"), BLACK_CHECKMATED(
				"12",
				"mCYIgv0SlBIAbs7Gcl5QfA2MvM!Teg3NsJG7JD?!DN!MlM92N280CK09MT7PksZJdNPYN?"), DRAW_BY_REPETITION(
				"44",
				"iy0KmC5QkA!Tlt9zclzlblZRgxTEfm7TmE6EdEQBac8!EMTSnD3VMwYIDLS0xn2MpF1TFMTMhVRJAJ91nx13VU32UM2MxM!9MS91w2182!8Z!40FefFhfnhFnfFhfnhFnf"), DRAW_BY_INSUFFICIENT_MATERIAL(
				"99",
				"pF3NnD1LlBZJjzXHoE2MmC0KkAYIiyWGyHJAFMLCENKDBIGzNV7ded6xfx4axS!VMV?VSAVhcDabdl9ID5bg5phpAmgUldUPmAPHAH89HtpVtCVSCkzrkrSur191dlIBlkuwklwMltMNtB10Bu07uD76DCNHCB65BA54As4WskWOkdOGdeGyefyqfoqiowiawDabDCbcCBcdBAHNAzdezyefyqfgqiN?ia?5ai5ziazCabghbcCycdhpdeyiefpxfgxFghiahpFNpxNVxFV3FN3?NV?!VUahUThgTKgeKJ!1JB1TBseCstTStC"), DRAW_BY_50_MOVE(
				"1010",
				"mCZJCJ7JdvJvgv6EvKESbs2UsH5OHB92fOXOKQSJQzJohg2BzOBKgo!TnDKDonTJkADRAJ8!lt98cD46DR0Rnm8memYQJQ6QO5QP5ZPjmdjpacphdlhpldpiZT!2TJiqJsqGsCRJcIGqIJWGtBGyCIqadlyqIrablkqiJGbrkriaGa2TafTSfeSJe0JB013N12NF2UFxUVBCVxCDrsDEx?EMstMU?!U1!410tB0R47RS7JSTJKT1BJ1TJCTUKLUVCDVULMUTMLTSLKSRDCRQKSQISOIAOyAIyBIQCKQIBJIAJBAIBJIAKRAsRQsAJIABIJBCQRCuRSuCJlCuliuBipBCpiCBipBCpiCBipBupiuvipvwpiwxi4xE4?ED?hDChaCBa4BC4?CB?hBChaCBa4Bt4?"), STALEMATE(
				"77",
				"lBXPow6XBJZRfo2UdB0KBy5Zjr92cj!0nD8!DKRKjqKCJR2aR076gx98ksYIoC80xn1LyA!9CX6XegPHAFHzszaTFA48bs0uzITsIQ80QXumq0m0As3NX5Z5s?91?5UM5?NFwFMEnE1SfeS1?319309!EV!?09?3e03U92UN0WNFVLFNWy");

		public final String key;
		public final String defaultSequence;

		GameSequence(String key, String defaultSequence) {
			this.key = key;
			this.defaultSequence = defaultSequence;
		}

		/**
		 * Searches all constants in order and returns null for a key that none of them has, which
		 * makes the loader skip that line.
		 */
		protected static GameSequence getByKey(String key) {
			for (GameSequence gsr : values()) {
				if (gsr.key.equals(key))
					return gsr;
			}
			return null;
		}
	}

	public static Map<GameSequence, Set<String>> loadGameSequences() {
		return loadGameSequences(DEFAULT_SEQUNCES_FILENAME);
	}

	public static Map<GameSequence, Set<String>> loadGameSequences(String sequencesFilename) {
		Map<GameSequence, Set<String>> rv = new LinkedHashMap<GameSequence, Set<String>>();

		// Seeding each set first guarantees that every outcome has at least one text, which
		// selectRandomSequence relies on.
		for (GameSequence gsrKey : GameSequence.values()) {
			Set<String> gsSubset = new LinkedHashSet<String>();
			rv.put(gsrKey, gsSubset);
			gsSubset.add(gsrKey.defaultSequence);
		}

		try {
			InputStream is = GameSequenceConfig.class.getClassLoader().getResourceAsStream(sequencesFilename);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String s;
			int count = 0;
			// each line: white result code, black result code and move text, tab separated
			while ((s = reader.readLine()) != null) {
				// An empty line, or a line with fewer than three tokens, makes nextToken throw.
				// That ends loading at that line; texts added before it are kept.
				StringTokenizer st = new StringTokenizer(s, "\t");
				String whiteResultCode = st.nextToken();
				String blackResultCode = st.nextToken();
				String moveText = st.nextToken();
				Assert.assertFalse(st.hasMoreTokens());

				Assert.assertTrue(moveText.length() > 0);

				// The codes are joined without a separator: white "10" and black "10" give "1010",
				// which matches DRAW_BY_50_MOVE.
				String key = whiteResultCode + blackResultCode;
				GameSequence gsrKey = GameSequence.getByKey(key);
				if (gsrKey != null) {
					// The set is a LinkedHashSet, so a text equal to one already present,
					// including the built-in one, is not added again. count still grows, so it
					// counts matching lines rather than new texts.
					rv.get(gsrKey).add(moveText);
					count++;
				}
			}
			reader.close();
			Config.LOG.info("Game Sequences Loaded: "+count);
		} catch (Exception x) {
			Config.LOG.error("Unable to load game sequences, the only default will be provided...", x);
		}

		return rv;
	}

	/**
	 * The map must hold a non-empty set for the chosen key, as maps from loadGameSequences do. A
	 * new Random is created on each call.
	 */
	public static Map.Entry<GameSequence, String> selectRandomSequence(Map<GameSequence, Set<String>> gameSequences, GameSequence key) {
		Random r = new Random();

		if (key == null) {
			// A null key is replaced by one of all constants, chosen uniformly.
			key = GameSequence.values()[r.nextInt(GameSequence.values().length)];
		}

		Set<String> subset = gameSequences.get(key);
		// nextInt(size) gives a value from 0 to size-1, and the loop skips that many elements so
		// the following next returns the chosen one. With three texts and index 2, two are skipped
		// and the third is returned.
		int index = r.nextInt(subset.size());

		Iterator<String> iterator = subset.iterator();
		for (int i = 0; i < index; i++) {
			iterator.next();
		}

		final GameSequence fKey = key;
		final String sequence = iterator.next(); 
		// The returned entry is read-only: setValue always throws UnsupportedOperationException,
		// and the map is left unchanged.
		return new Map.Entry<GameSequence, String>() {
			@Override
			public GameSequence getKey() {
				return fKey;
			}

			@Override
			public String getValue() {
				return sequence;
			}

			@Override
			public String setValue(String value) {
					throw new UnsupportedOperationException();
			}
		};

	}

}
