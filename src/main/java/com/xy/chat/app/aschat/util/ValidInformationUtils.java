/*
 * Checks registration and login input against fixed length and character rules, and returns false
 * for bad or null input instead of throwing. Also provides error texts for display alongside each
 * check.
 */
package com.xy.chat.app.aschat.util;

import org.apache.commons.lang.StringUtils;

public class ValidInformationUtils {

    public static final String nicknameErrorMessage="1到13位任意字符";
    public static final String accountErrorMessage="字母开头、6到13位字母或数字组合、且不能连续3个相同字母或数字";
    public static final String phoneErrorMessage="6到14位手机号";
    public static final String codeErrorMessage="6位数字验证码";
    public static final String passwordErrorMessage="6到20位字母与数字组合";
    public static final String misMatchErrorMessage="两次密码不一致";
    public static final String accountOrPhoneErrorMessage="6到13位数字与字母组合";


    /**
     * The two lookaheads reject strings made only of digits or only of letters, so abc123 passes
     * while 123456 and abcdef fail.
     */
    public static final String passRegex = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$";//6到20位字母与数字组合
    /**
     * Applies the same rule with a cap of 13 characters, so a 14-character string fails even when
     * it mixes letters and digits.
     */
    public static final String accountRegex= "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,13}$";//6到13位字母与数字组合

    public static boolean validNickname(String nickname) {
        // isBlank also rejects whitespace-only names, so "  " fails even though its length is
        // within 1 to 13.
        if (StringUtils.isBlank(nickname) || nickname.length() < 1 || nickname.length() > 13)
            return false;
        else
            return true;
    }

    public static boolean validAccount(String account) {

        if (StringUtils.isBlank(account) || account.length()<6 || account.length() > 13) {
            return false;
        }

        if (!account.matches(accountRegex))//6到13位字母与数字组合
            return false;

        //不能连续三个相同字母或数字
        char[] arr=account.toCharArray();
        // max counts how many times foot has repeated right after its first occurrence, so
        // reaching 2 means three equal characters in a row. For aab111, max reaches 2 on the last
        // 1 and the method returns false, while aab11c passes.
        int max=0;
        // arr[0] always exists here because strings shorter than 6 characters already returned
        // false above.
        char foot=arr[0];
        for(int i=0;i<arr.length;i++){
            if(i!=0){
                char currentChar=arr[i];
                if(foot!=currentChar){
                    max=0;
                    foot=currentChar;
                }else{
                    max++;
                    if(max==2){
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static boolean validPhone(String phone){

        // Only a blank check and a minimum of 6 characters apply here, with no upper limit and no
        // digit check, so abcdef passes.
        if (StringUtils.isBlank(phone) || phone.length()<6) {
            return false;
        }

        return true;
    }
    public static boolean validCode(String code) {

        // Any 6 characters pass, so 12345a passes and 12345 fails.
        if (StringUtils.isBlank(code) || code.length() != 6) {
            return false;
        }
        return true;
    }
    public static boolean validPassword(String password) {
        // Only blankness and a length of 6 to 20 are checked here and passRegex is not applied, so
        // 123456 passes this method.
        if (StringUtils.isBlank(password) || password.length() < 6 || password.length() > 20) {
            return false;
        }
        return true;
    }


}
