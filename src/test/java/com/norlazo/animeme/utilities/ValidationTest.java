/*
 * Pins down Validation's rules. Length limits count the trimmed input and include both bounds, the
 * word check compares the trimmed input regardless of case, and the error message names the first
 * failing check. It also covers the email, username, special-character, YouTube link and
 * image-extension formats.
 */
package com.norlazo.animeme.utilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ValidationTest {
    @Test
    public void inputLengthIsTrimmedAndInclusive() {
        assertTrue(Validation.isInputValid(" abc ", 3, 3));
        assertFalse(Validation.isInputValid("ab", 3, 3));
        assertFalse(Validation.isInputValid("abcd", 3, 3));
        // Four letters lie within 1..10, yet the input fails because it is a listed word, so
        // isInputValid also runs the word check.
        assertFalse(Validation.isInputValid("rape", 1, 10));
    }

    @Test
    public void inappropriateWordsMatchTheWholeInputUnlessWildcarded() {
        // Surrounding spaces and upper case are ignored.
        assertTrue(Validation.containInappropriateWord(" SEX "));
        assertTrue(Validation.containInappropriateWord("what the fuck"));
        // This input contains a listed word but does not match, so that word is compared against
        // the whole input only.
        assertFalse(Validation.containInappropriateWord("sex toy"));
    }

    @Test
    public void inputInvalidMessageNamesTheFirstFailingCheck() {
        // Blank input counts as empty when the fourth argument is false.
        assertEquals("Title cannot be empty", Validation.inputInvalidMessage("Title", "  ", false, 1, 5));
        assertEquals("Title contain inappropriate words", Validation.inputInvalidMessage("Title", "Shit", false, 1, 5));
        // With the fourth argument true, blank input skips the empty message and fails the minimum
        // instead, because its trimmed length 0 is below 3.
        assertEquals("Title have to be at least 3 characters", Validation.inputInvalidMessage("Title", " ", true, 3, 5));
        assertEquals("Title cannot be over 5 characters", Validation.inputInvalidMessage("Title", "abcdef", false, 1, 5));
        // An empty string means valid; " abc " trims to 3, which lies within 3..3.
        assertEquals("", Validation.inputInvalidMessage("Title", " abc ", false, 3, 3));
    }

    @Test
    public void emailAndUsernameFormats() {
        assertTrue(Validation.isEmailValid("otaku.fan@mail.example.co"));
        // A one-letter top-level domain is rejected, and an address without @ is rejected too.
        assertFalse(Validation.isEmailValid("user@example.c"));
        assertFalse(Validation.isEmailValid("user.example.com"));
        // Letters, digits and spaces pass; an underscore fails the username check and counts as a
        // special character.
        assertTrue(Validation.isUsernameValid("Otaku 99"));
        assertFalse(Validation.isUsernameValid("otaku_99"));
        assertTrue(Validation.containSpecialCharacter("otaku_99"));
        assertFalse(Validation.containSpecialCharacter("Otaku 99"));
    }

    @Test
    public void youTubeLinksAndImageExtensions() {
        // Surrounding spaces are ignored. Watch and youtu.be links pass, a channel page does not,
        // and the scheme is required.
        assertTrue(Validation.isYouTubeVideo(" https://www.youtube.com/watch?v=abc "));
        assertFalse(Validation.isYouTubeVideo("https://www.youtube.com/channel/abc"));
        assertTrue(Validation.isYouTubeVideo("https://youtu.be/abc"));
        assertFalse(Validation.isYouTubeVideo("youtu.be/abc"));
        assertTrue(Validation.isValidImageFormat("http://h/a.gif") && Validation.isValidImageFormat("a.jpg")
                && Validation.isValidImageFormat("a.jpeg") && Validation.isValidImageFormat("a.png")
                && Validation.isValidImageFormat("a.bmp"));
        // The extension check is case-sensitive, so upper-case JPG is rejected.
        assertFalse(Validation.isValidImageFormat("a.JPG"));
    }
}
