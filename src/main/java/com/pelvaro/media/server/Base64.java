package com.pelvaro.media.server;

class Base64 {

    public static byte[] decode(byte[] base64Data) {
        return decode(base64Data, base64Data.length);
    }

    public static byte[] decode(byte[] base64Data, int len) {
        int numGroups = len / 4;

        // Figure out the length of the data after decoding
        int length = numGroups * 3;

        if (length == 0)
            return new byte[0];

        // allocate byte array to hold the decoded data
        byte[] out;
        out = new byte[length];

        // get the actual number of padding characters in the encoded data
        int padding = 0;
        int currChar = len - 1;

        while (currChar >= 0) {

            byte c = base64Data[currChar];

            if (c == 0Xa || c == 0Xd || c == ' ' || c == '\t' /* byte value of ht, lf,cr,space */) {
                --currChar;
                continue;
            }


            if (c == '=')
                padding++;
            else
                break;  // not a white space or padding character, break out
            --currChar;
        }


        // Loop through all the characters before the padding to decode
        int group = 0;
        int totalValue = 0;

        int outPos = 0;

        for (int pos = 0; pos <= currChar; pos++) {
            // get the value of the next character
            byte c = base64Data[pos];
            int base64Value = 0;

            if (c == 0Xa || c == 0Xd || c == ' ' || c == '\t') {
                // skip the white space.
                continue;
            }

            if (c >= 'A' && c <= 'Z') {
                base64Value = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                base64Value = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                base64Value = c - '0' + 52;
            } else switch (c) {
                case '+':
                    base64Value = 62;
                    break;
                case '/':
                    base64Value = 63;
                    break;
                default:
                    // not a valid base64 character
                    return null;
            }

            // add the 6 bits of this character to the totalValue
            totalValue = totalValue << 6 | (byte) base64Value;

            // Once 4 characters have been added, the low 24 bits of
            // totalValue hold 3 decoded bytes which are stored in our output

            if (group % 4 == 3) {
                out[outPos++] = (byte) ((totalValue & 0xFF0000) >> 16);
                out[outPos++] = (byte) ((totalValue & 0x00FF00) >> 8);
                out[outPos++] = (byte) (totalValue & 0x0000FF);
            }
            group++;
        }

        // For a padded last group, shift the remaining bits into place and
        // store only the bytes that are not covered by the padding characters.

        if (padding > 0) {
            totalValue = totalValue << 6 * padding; // shift up the number of
            // padding bits

            out[outPos++] = (byte) ((totalValue & 0xFF0000) >> 16);

            // if theres two padding char (=) then we insert only one byte
            if (padding == 1) {
                out[outPos++] = (byte) ((totalValue & 0x00FF00) >> 8);
            }
        }

        // copy the results into an array of size of decoded string and
        // return
        byte[] finalOut = new byte[outPos];
        System.arraycopy(out, 0, finalOut, 0, outPos);
        return finalOut;
    }

}
