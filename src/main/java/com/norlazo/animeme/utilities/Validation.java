/*
 * Static checks on user-entered text: length limits, a blocked-word pattern, email and username
 * formats, special characters, video links and image extensions.
 */
package com.norlazo.animeme.utilities;

public class Validation {
    /**
     * String.matches needs the whole input to match. Alternatives wrapped in .* catch the word
     * anywhere, while bare alternatives only catch an input that is exactly that word.
     */
    public static String inappropriateWordPattern = ".*fuck.*|dick|.*pussy.*|shit|penis|sex|bitch|retard|retards|.*asshole.*|nigga|your mum|rape|raped|fags|faggot.*";

    public static boolean isInputValid(String input,int min,int max) {
        return input.trim().length() >= min && input.trim().length() <= max && !input.trim().toLowerCase().matches(inappropriateWordPattern);
    }

    public static boolean isEmailValid(String email) {
        String pattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        return email.matches(pattern);
    }

    public static boolean isUsernameValid(String username) {
        String pattern = "^[a-zA-Z0-9 ]*$";
        return username.matches(pattern);
    }

    public static boolean containSpecialCharacter(String word) {
        String SPECIAL_REGEX = "[" + "-/@#$%^&_+=()!~.,\\[\\]}{':;|`\"&*><?\\\\" + "]";
        CharSequence inputStr = "";
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            inputStr = String.valueOf(c);

            // Each character is tested alone against the class. The first hit returns true, and an
            // empty word returns false.
            if (inputStr.toString().matches(SPECIAL_REGEX)) {
                return true;
            }
        }
        return false;
    }

    public static String inputInvalidMessage(String title,String input,boolean canEmpty,int min,int max){
        // Checks run in order and the first failure names the problem; an empty result means
        // valid. An empty input allowed by canEmpty still faces the min check, so with min 1 it
        // gets the at-least message.
        if(input.trim().isEmpty() && !canEmpty) return title+" cannot be empty";
        else if(input.trim().toLowerCase().matches(inappropriateWordPattern)) return title+" contain inappropriate words";
        else if(input.trim().length() < min) return title+" have to be at least "+min+" characters";
        else if(input.trim().length() > max) return title+" cannot be over "+max+" characters";
        else return "";
    }

    public static boolean containInappropriateWord(String input) {
        return input.trim().toLowerCase().matches(inappropriateWordPattern) && !input.equals("");
    }

    public static boolean isYouTubeVideo(String link){
        // && binds tighter than ||, so a youtube.com link needs v=, while a youtu.be link needs a
        // trimmed length over 15.
        return link.trim().contains("youtube.com") && link.trim().contains("v=") || link.trim().contains("youtu.be") && link.trim().length() > 15;
    }

    public static boolean isValidImageFormat(String imagePath){
        // The comparison is case-sensitive, so "photo.JPG" is rejected.
        return imagePath.endsWith(".gif") || imagePath.endsWith(".jpg") || imagePath.endsWith(".jpeg")  || imagePath.endsWith(".png") || imagePath.endsWith(".bmp");
    }
}
