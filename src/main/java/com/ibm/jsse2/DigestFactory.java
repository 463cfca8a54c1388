/*
 * Provides MessageDigest instances for the handshake hash that can be cloned a bounded number of
 * times. It asks the configured provider for the algorithm and probes cloning; a digest that
 * clones is returned as is. Otherwise it makes copies + 1 independent digests and wraps them in
 * ParallelDigest. That wrapper feeds every update to all digests not yet handed out, so each clone
 * gets a digest that has seen exactly the data the main one saw up to that moment.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Makes the message digests of the handshake hash, whose running value
 * has to be copied several times.
 */
final class DigestFactory {

    private DigestFactory() {
    }

    /**
     * Returns a digest of the provider in use that can be cloned up to
     * copies times. When the provider's digest cannot be cloned, that many
     * digests are run side by side instead.
     */
    static MessageDigest getMessageDigest(String algorithm, int copies)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        MessageDigest digest = MessageDigest.getInstance(algorithm, JsseSettings.getProviderName());
        try {
            // The clone here is only a probe and is discarded; whether it succeeds decides which
            // path is taken.
            digest.clone();
            return digest;
        } catch (CloneNotSupportedException e) {
            // The + 1 is slot 0, which stays the wrapper's own digest. Example: copies 2 gives
            // three digests, with slots 1 and 2 reserved for clones.
            MessageDigest[] digests = new MessageDigest[copies + 1];
            digests[0] = digest;
            for (int i = 1; i < digests.length; i++) {
                digests[i] = MessageDigest.getInstance(algorithm, JsseSettings.getProviderName());
            }
            return new ParallelDigest(digests);
        }
    }

    /**
     * Digests that receive the same data. The first one is this digest's
     * own; each clone takes the next of the others out of the set.
     */
    private static final class ParallelDigest extends MessageDigest {
        private final MessageDigest[] digests;
        /**
         * Index of the next digest to hand out. Slots below it, other than 0, belong to earlier
         * clones and are no longer updated here.
         */
        private int next = 1;

        ParallelDigest(MessageDigest[] digests) {
            super(digests[0].getAlgorithm());
            this.digests = digests;
        }

        protected void engineUpdate(byte input) {
            digests[0].update(input);
            // Handed-out slots are skipped, so from then on a clone's state is changed only by
            // whoever holds it.
            for (int i = next; i < digests.length; i++) {
                digests[i].update(input);
            }
        }

        protected void engineUpdate(byte[] input, int offset, int len) {
            digests[0].update(input, offset, len);
            for (int i = next; i < digests.length; i++) {
                digests[i].update(input, offset, len);
            }
        }

        protected byte[] engineDigest() {
            return digests[0].digest();
        }

        protected void engineReset() {
            digests[0].reset();
            for (int i = next; i < digests.length; i++) {
                digests[i].reset();
            }
        }

        protected int engineGetDigestLength() {
            return digests[0].getDigestLength();
        }

        public Object clone() throws CloneNotSupportedException {
            // Example with three digests: the first clone returns slot 1 and next becomes 2, the
            // second returns slot 2, and the third throws CloneNotSupportedException.
            if (next >= digests.length) {
                throw new CloneNotSupportedException();
            }
            return digests[next++];
        }
    }
}
