/*
 * Implements an AES-style block cipher with a 128-bit key, ten rounds and CBC chaining, over char
 * arrays that hold one byte per element. AES_Init expands the key into the static g_roundKeyTable,
 * and BlockEncrypt and BlockDecrypt read that table in every round. AES_Init must therefore run
 * before either of them, and a later AES_Init replaces the key for every caller. AES_Encrypt and
 * AES_Decrypt walk a buffer in 16-byte blocks, chaining each block with the IV or with the
 * neighbouring ciphertext block.
 */
package com.mivenex.ble.gls;

import com.mivenex.Utils.Hex;

public class HM_Aes_Driver {
    static final int Nb = 4;
    static final int AES_KEY_LENGTH = 128;
    /**
     * Nk = 128 >> 5 = 4 key words, which gives Nr = 4 + 6 = 10 rounds.
     */
    static final int Nk = AES_KEY_LENGTH >> 5;
    static final int Nr = Nk + 6;
    /**
     * Holds Nr + 1 = 11 round keys of 16 bytes each, 4 * 4 * 11 = 176 chars in all; an offset of
     * round * 16 selects one key.
     */
    static char[] g_roundKeyTable = new char[4 * Nb * (Nr + 1)];
    /**
     * Reduction term that GfMultBy02 xors in when the doubled byte overflows past bit 7.
     */
    static final int BPOLY = 0x1b;
    /**
     * Forward lookup table for SubBytes, with InvSBox used for the inverse direction. Entries are
     * indexed by a byte value, so every char passed to SubBytes must lie in 0..255.
     */
    static final char[] SBox = Hex.hex2char("637c777bf26b6fc53001672bfed7ab76ca82c97dfa5947f0add4a2af9ca472c0b7fd9326363ff7cc34a5e5f171d8311504c723c31896059a071280e2eb27b27509832c1a1b6e5aa0523bd6b329e32f8453d100ed20fcb15b6acbbe394a4c58cfd0efaafb434d338545f9027f503c9fa851a3408f929d38f5bcb6da2110fff3d2cd0c13ec5f974417c4a77e3d645d197360814fdc222a908846eeb814de5e0bdbe0323a0a4906245cc2d3ac629195e479e7c8376d8dd54ea96c56f4ea657aae08ba78252e1ca6b4c6e8dd741f4bbd8b8a703eb5664803f60e613557b986c11d9ee1f8981169d98e949b1e87e9ce5528df8ca1890dbfe6426841992d0fb054bb16");
    static final char[] InvSBox = Hex.hex2char("52096ad53036a538bf40a39e81f3d7fb7ce339829b2fff87348e4344c4dee9cb547b9432a6c2233dee4c950b42fac34e082ea16628d924b2765ba2496d8bd12572f8f66486689816d4a45ccc5d65b6926c704850fdedb9da5e154657a78d9d8490d8ab008cbcd30af7e45805b8b34506d02c1e8fca3f0f02c1afbd0301138a6b3a9111414f67dcea97f2cfcef0b4e67396ac7422e7ad3585e2f937e81c75df6e47f11a711d29c5896fb7620eaa18be1bfc563e4bc6d279209adbc0fe78cd5af41fdda8338807c731b11210592780ec5f60517fa919b54a0d2de57a9f93c99cefa0e03b4dae2af5b0c8ebbb3c83539961172b047eba77d626e169146355210c7d");

    //****************AES相关主代码******************

    /**
     * @param word
     * @param offset 偏移
     */
    static void RotationWord(char[] word, int offset) {
        char ch;
        // Rotates the 4-byte word at offset left by one byte, so a b c d becomes b c d a; key
        // expansion uses it.
        ch = word[offset + 0];
        word[offset + 0] = word[offset + 1];
        word[offset + 1] = word[offset + 2];
        word[offset + 2] = word[offset + 3];
        word[offset + 3] = ch;
    }

    /**
     * 字节异或
     *
     * @param dst       dst
     * @param dstOffset 目的 偏移
     * @param src       src
     * @param srcOffset 源 偏移
     * @param size      将src中size个字节 异或到dst
     */
    static void XorBytes(char[] dst, int dstOffset, char[] src, int srcOffset, int size) {
        // src and dst may be the same array; the CBC callers pass ranges that don't overlap, so
        // the result doesn't depend on the order of the copies.
        for (char i = 0; i < size; i++) {
            dst[i + dstOffset] ^= src[i + srcOffset];
        }
    }

    /**
     * 添加 轮密钥
     *
     * @param block
     * @param block_offset 偏移
     * @param key
     * @param key_offset   偏移
     */
    static void AddRoundKey(char[] block, int block_offset, char[] key, int key_offset) {
        //从g_roundKeyTable中 4 wrods  拷贝16字节 到 block 与其进行异或操作
        XorBytes(block, block_offset, key, key_offset, 4 * Nb);
    }

    /**
     * SBox 驱动  SBox
     *
     * @param block  //需要查表字符串的起始地址
     * @param offset //偏移
     * @param size   //字符串的长度
     * @param inv    //查询方式，0--顺表，1--逆表
     */
    static void SubBytes(char[] block, int offset, int size, boolean inv) {
        // The table is chosen once, so the loop body is the same for both directions; & 0xFF keeps
        // the result in byte range.
        char[] s = inv ? InvSBox : SBox;
        for (char i = 0; i < size; i++) {
            block[i + offset] = (char) (s[block[i + offset]] & 0xFF);
        }
    }

    /**
     * 行循环左移
     *
     * @param block
     * @param offset 偏移
     * @param inv    //查询方式，0--左移，1--右移
     */
    static void ShiftRows(char[] block, int offset, boolean inv) {
        char i;
        char[] line = new char[4];
        // The block is column-major, so byte j*4+i is row i, column j; row 0 is left as it is and
        // rows 1 to 3 are rotated.
        for (i = 1; i < 4; i++) {
            //读入一行数据
            for (char j = 0; j < 4; j++) {
                line[j] = block[j * 4 + i + offset];
            }
            //循环左移 i个单位
            char step = i;
            // Rotating left by 4 - i is the same as rotating right by i, which undoes the forward
            // shift. For row 1, the forward pass takes the new column 0 from old column 1, while
            // the inverse pass (step 3) takes it from old column 3.
            if (inv) {
                step = (char) (4 - i);
            }
            for (char j = 0; j < 4; j++) {
                // line holds a copy of the row, so the writes into block don't disturb the reads.
                block[j * 4 + i + offset] = line[(j + step) % 4];
            }
        }
    }

    /**
     * 列混合
     */
    static void MixColumns(char[] block, int offset, boolean inv) {
        char i = 0, j;
        char t, u;//记录四个字节的异或结果
        char[] column = new char[4];
        for (i = 0; i < 4; i++) {
            //1.求列的四个字节的异或值
            t = (char) (block[0 + offset] ^ block[1 + offset] ^ block[2 + offset] ^ block[3 + offset]);
            //2.将4字节 循环左移 得到动态矩阵 与原四个字节进行异或
            //并赋值给新的值
            column[0] = (char) (t ^ block[0 + offset] ^ GfMultBy02((char) (block[0 + offset] ^ block[1 + offset])));
            // Each output expands to 2*a_n ^ 3*a_(n+1) ^ a_(n+2) ^ a_(n+3). For column[0], t ^ a0
            // leaves a1^a2^a3, and GfMultBy02(a0^a1) adds 2*a0^2*a1.
            column[1] = (char) (t ^ block[1 + offset] ^ GfMultBy02((char) (block[1 + offset] ^ block[2 + offset])));
            column[2] = (char) (t ^ block[2 + offset] ^ GfMultBy02((char) (block[2 + offset] ^ block[3 + offset])));
            column[3] = (char) (t ^ block[3 + offset] ^ GfMultBy02((char) (block[3 + offset] ^ block[0 + offset])));

            if (inv) {
                // u and t are the column's even and odd byte pairs, each multiplied by 4. The
                // added terms equal the forward mix of (u, t, u, t). Because the mix is linear,
                // the result is the forward mix of (a0^u, a1^t, a2^u, a3^t), which inverts the
                // forward step. t is reused here only after its earlier sum has been consumed.
                u = GfMultBy02(GfMultBy02((char) (block[0 + offset] ^ block[2 + offset])));
                t = GfMultBy02(GfMultBy02((char) (block[1 + offset] ^ block[3 + offset])));
                column[0] = (char) (column[0] ^ (char) (u ^ GfMultBy02((char) (u ^ t))));
                column[1] = (char) (column[1] ^ (char) (t ^ GfMultBy02((char) (u ^ t))));
                column[2] = (char) (column[2] ^ (char) (u ^ GfMultBy02((char) (u ^ t))));
                column[3] = (char) (column[3] ^ (char) (t ^ GfMultBy02((char) (u ^ t))));
            }
            for (j = 0; j < 4; j++) {
                // column buffers the new bytes because every output reads all four inputs; writing
                // into block earlier would corrupt the outputs still to be computed.
                block[offset + j] = (char) (column[j] & 0xFF);
            }
            // The next column starts 4 bytes on; only the local copy of offset changes.
            offset += 4;
        }
    }

    //一组的加密过程
    static void BlockEncrypt(char[] block, int block_offset) {
        char round;
        // Round 0 only adds the key at offset 0. Rounds 1 to 10 then use the keys at 16, 32 … 160,
        // and the last round skips MixColumns.
        AddRoundKey(block, block_offset, g_roundKeyTable, 0);
        for (round = 1; round <= Nr; round++) {
            //字节替代
            SubBytes(block, block_offset, 4 * Nb, false);
            //行移位
            ShiftRows(block, block_offset, false);
            //列混合
            if (round != Nr) {
                MixColumns(block, block_offset, false);
            }
            //轮密钥加
            AddRoundKey(block,
                    block_offset,
                    g_roundKeyTable,
                    (int) (round) * 4 * Nb);
        }
    }

    //一组的解密过程
    static void BlockDecrypt(char[] block, int block_offset) {
        char round;
        // Runs the rounds in reverse, starting with the last key at offset 160 and ending with the
        // key at offset 0. ShiftRows and SubBytes are undone before each key, and the inverse mix
        // follows each key from offset 144 down to 16.
        AddRoundKey(block,
                block_offset,
                g_roundKeyTable,
                Nr * 4 * Nb);
        for (round = Nr; round > 0; round--) {
            ShiftRows(block, block_offset, true);
            SubBytes(block, block_offset, 4 * Nb, true);
            AddRoundKey(block,
                    block_offset,
                    g_roundKeyTable,
                    (round - 1) * 4 * Nb);
            if (round != 1) {
                MixColumns(block, block_offset, true);
            }
        }
    }

    /**
     * 加密Key扩展函数  16字节 --》44个word
     */
    static void AES_Init(char[] key) {
        char[] rcon = new char[4];
        // rcon[0] starts at 0x01 and is doubled in GF(2^8) after each use, giving 0x01, 0x02 …
        // 0x80, then 0x1b and 0x36 over its ten uses.
        rcon[0] = (char) (0x01);
        rcon[1] = (char) (0x00);
        rcon[2] = (char) (0x00);
        rcon[3] = (char) (0x00);
        //前Nk个word为原始密钥
        memcpy(g_roundKeyTable, key, 4 * Nk);
        // Fills words 4 to 43. Each new word starts as a copy of the previous word and ends xored
        // with the word Nk = 4 positions back.
        for (int i = Nk; i < Nb * (Nr + 1); i++) {
            memcpy(g_roundKeyTable, 4 * i, g_roundKeyTable, 4 * (i - 1), 4);
            // At every fourth word (i = 4, 8 … 40), the copied word is rotated, substituted and
            // xored with rcon before that final xor.
            if (i % Nk == 0) {
                RotationWord(g_roundKeyTable, 4 * i);
                SubBytes(g_roundKeyTable, 4 * i, 4, false);
                XorBytes(g_roundKeyTable, 4 * i, rcon, 0, 4);
                rcon[0] = GfMultBy02(rcon[0]);
            }
            XorBytes(g_roundKeyTable, 4 * i, g_roundKeyTable, 4 * (i - Nk), 4);
        }
    }


    /**
     * Copies from index 0 of both arrays, so size must not exceed either length.
     */
    static void memcpy(char[] dst, char[] src, int size) {
        for (int i = 0; i < size; i++) {
            dst[i] = src[i];
        }
    }

    static void memcpy(char[] dst, char[] src, int size, int src_offset) {
        for (int i = 0; i < size; i++) {
            dst[i] = src[i + src_offset];
        }
    }

    static void memcpy(char[] dst, int dst_offset, char[] src, int src_offset, int size) {
        for (int i = 0; i < size; i++) {
            dst[i + dst_offset] = src[i + src_offset];
        }
    }

    static void AES_Encrypt(char[] src, char[] dst, int size, char[] iv) {
        int i, k = 0;

        // Encryption happens in place in dst; when src is a different array, its first size chars
        // are copied there first.
        if (src != dst) {
            memcpy(dst, src, size);
        }
        // Processes size / 16 whole blocks, so size should be a multiple of 16. With size 32,
        // block 0 is xored with iv and encrypted, then block 1 (k = 16) is xored with the already
        // encrypted bytes 0..15.
        for (i = size / (AES_KEY_LENGTH / 8); i > 0; i--) {
            if (k == 0) {
                XorBytes(dst, k, iv, 0, AES_KEY_LENGTH / 8);
            } else {
                XorBytes(dst, k, dst, k - AES_KEY_LENGTH / 8, AES_KEY_LENGTH / 8);
            }
            BlockEncrypt(dst, k);
            k += (AES_KEY_LENGTH / 8);
        }
    }

    static void AES_Decrypt(char[] src, char[] dst, int size, char[] iv) {
        int i, k;
        if (!src.equals(dst)) {
            memcpy(src, dst, size);
        }
        // Decryption works in src and walks backwards from the last block, so the block before the
        // current one is still ciphertext when it is xored in. With size 32, the block at k = 16
        // is decrypted and xored with bytes 0..15, then the block at k = 0 is decrypted and xored
        // with iv.
        k = size - AES_KEY_LENGTH / 8;
        //根据解密数据序列进行解密
        for (i = size / (AES_KEY_LENGTH / 8); i > 0; i--) {
            //每一个分组的解密
            BlockDecrypt(src, k);
            //异或操作
            if (i == 1) {
                XorBytes(src, k, iv, 0, AES_KEY_LENGTH / 8);
            } else {
                XorBytes(src, k, src, k - AES_KEY_LENGTH / 8, AES_KEY_LENGTH / 8);
            }
            k -= (AES_KEY_LENGTH / 8);
        }
    }

    /**
     * Multiplies a byte by 2 in GF(2^8) by shifting left and xoring BPOLY when the top bit was
     * set. For example, 0x57 becomes 0xae, and 0x80 becomes 0x100 ^ 0x1b, masked to 0x1b.
     */
    static char GfMultBy02(char x) {
        char val;
        if ((x & (char) (0x80)) == 0) {
            val = (char) (x << 1);
        } else {
            val = (char) ((x << 1) ^ BPOLY);
        }
        return (char) (val & 0xFF);
    }
}
