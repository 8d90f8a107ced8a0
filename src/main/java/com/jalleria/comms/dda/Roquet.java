/*
 * Scrambles a password: the key is reduced modulo 11, each character is XORed with the key's low
 * five bits, letters are rotated by 13, and the key rises by one per character.
 */
package com.jalleria.comms.dda;

/** 
 * This class provides a method to encrypt passwords
 * 
 */
class Roquet
{
   private final static int   MOD = 11;
   private final static int   ROT = 13;

   protected static String Encrypt( byte Key, String CText)
   {
      if (CText.length() == 0) return null;
      return Roquet(Key,CText);
   }

   private static char Xor (byte Key, char c)
   {
      return (char) (c ^ (Key & 0x1F));
   }

   private static char Rot13 (char c)
   {
	if (c >= 'A' && c <= 'Z')
		c = (char)('A' + ((c - 'A') + ROT) % 26);
	else if (c >= 'a' && c <= 'z')
		c = (char)('a' + ((c - 'a') + ROT) % 26);

	return c;
     }

   private static String Roquet(byte Key, String CText) {
      int L;

      // For key 25 this gives 3, so "a" becomes "b" by XOR and then "o", behind a leading "+".
      Key %= MOD;

      StringBuffer Passwd = new StringBuffer(CText.length()+1);
      Passwd.insert(0, '+');

      for (L = 0; L < CText.length(); L++) {
         Passwd.append(Rot13(Xor(Key, CText.charAt(L))));
         Key++;
      }

      return Passwd.toString();
   }

}
