/*
 * Splits magnetic-stripe track 1 and track 2 text into public string fields: account number,
 * expiration date, service code and discretionary data, plus, from track 1 only, the cardholder
 * name broken into title, surname, suffix, middle initial and first name. The mask character given
 * to the constructor is accepted wherever a digit may appear. The security level decides whether
 * the account number is cut down to its digits (below 3) or kept as matched. A successful
 * parseTrack1 sets a flag that parseTrack2 reads, so at levels below 3 calling track 1 first makes
 * track 2 check its account and date against it instead of setting them.
 */
package com.misanor.cardparse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 位置 com.misanor.cardparse
public class PostCardDataParse {

    // Member variable of track1.
    public String	title		= "";
    public String	surname		= "";
    public String	suffix	 	= "";
    public String	middleInitial = "";
    public String	firstName 	= "";
 
    public String	serviceCode = "";
    public String 	accountNumber = "";
    public String   expirationDate = "";
    
   // Member variable of track2.
    public String	track2DiscretionaryData = "";
    public String	track1DiscretionaryData = "";
    /**
     * Set only by a successful parseTrack1 and never cleared here; parseTrack2 uses it to choose
     * between verifying against track 1 and filling account and expiry itself.
     */
    private Boolean	track1parsed	 = false;
    /**
     * Spliced into the regex character classes, so this character is accepted in the account, the
     * expiry and the track 1 format-code position.
     */
    private  char mask;
    /**
     * Below 3 the account number keeps only its digits; at 3 or more it keeps mask characters and
     * spaces exactly as matched.
     */
    private int	securityLevel;;

    
    /**
     * 构造函数
     * 
     * @param m_chMask 掩码字符
     * @param m_iSecurityLevel 安全级别
     */
    public PostCardDataParse(char m_chMask, int m_iSecurityLevel) {
        mask = m_chMask;
        securityLevel = m_iSecurityLevel;
    }

    /**
     * 从二进制数据中解析一磁道信息
     * 
     * @param buf 二进制数据
     * @return 解析是否成功
     */
    public boolean parseTrack1(byte[] buf) {

        if (buf == null) {
            return false;
        }

        // Decodes with the platform default charset; the patterns below then work on characters,
        // not bytes.
        String s_buf = new String(buf);

        // Create pattern and matcher
        String pattern_str_m = "%?[B|" + mask + "]([0-9|" + mask + "| "
                + "]{1,19})\\^(.{2,26})\\^([0-9|" + mask + "]{4})(.{3})(.*)\\?";
        // Both patterns capture the account (1 to 19 digits, mask characters or spaces), the name
        // (2 to 26 characters between carets), a 4-character expiry, a 3-character service code
        // and the rest as discretionary data; the first allows a leading '%' and needs a closing
        // '?', the second needs neither and serves as the fallback.
        String pattern_str_b = "[B|" + mask + "]([0-9|" + mask + "| "
                + "]{1,19})\\^(.{2,26})\\^([0-9|" + mask + "]{4})(.{3})(.*)";
        Pattern p_m = Pattern.compile(pattern_str_m);
        Pattern p_b = Pattern.compile(pattern_str_b);
        Matcher M_m = p_m.matcher(s_buf);
        Matcher M_b = p_b.matcher(s_buf);

        String[] m_token = null;
        // The sentinel form is used only when the format code sits at index 1, behind a start
        // character; otherwise control falls through to the bare pattern even if this one matched.
        if (M_m.find() && (s_buf.charAt(1) == mask || s_buf.charAt(1) == 'B')) {
            m_token = new String[M_m.groupCount()];

            // put Matcher's groups into String array
            for (int i = 1; i <= M_m.groupCount(); i++) {
                m_token[i - 1] = M_m.group(i);
            }

            // The length is checked on the raw group, spaces and mask characters included, before
            // digits are filtered, so '4111 1111 1111 1111' (19 characters) passes and yields 16
            // digits.
            if (m_token[0].length() < 12 || m_token[0].length() > 19) {
                return false;
            }
            
            // Card account number
            if (securityLevel < 3) {
                // Rebuilt from empty so that no digits from an earlier parse remain.
                accountNumber = "";
                for (int i = 0; i < m_token[0].length(); i++) {
                    char temp1 = m_token[0].charAt(i);
                    if (Character.isDigit(temp1)) {
                        accountNumber = accountNumber + temp1;
                    }
                }
            } else {
                accountNumber = m_token[0];
            }

            String name = m_token[1];
            // Name errors are caught inside nameParse, so a badly formed name never changes this
            // method's return value.
            nameParse(name);
            expirationDate = m_token[2];
            serviceCode = m_token[3];
            track1DiscretionaryData = m_token[4];
            track1parsed = true;
            return true;

        } else if (M_b.find()) {
            // Without a start sentinel the format code must be the very first character, so a
            // match that begins later in the buffer is rejected.
            if (s_buf.charAt(0) != mask && s_buf.charAt(0) != 'B') {
                return false;
            }
            
            m_token = new String[M_b.groupCount()];

            // put Matcher's groups into String array
            for (int i = 1; i <= M_b.groupCount(); i++) {
                m_token[i - 1] = M_b.group(i);
            }

            if (m_token[0].length() < 12 || m_token[0].length() > 19) {
                return false;
            }
            
            // Card account number
            if (securityLevel < 3) {
                accountNumber = "";
                for (int i = 0; i < m_token[0].length(); i++) {
                    char temp1 = m_token[0].charAt(i);
                    if (Character.isDigit(temp1)) {
                        accountNumber = accountNumber + temp1;
                    }
                }
            } else {
                accountNumber = m_token[0];
            }

            String name = m_token[1];
            nameParse(name);
            expirationDate = m_token[2];
            serviceCode = m_token[3];
            track1DiscretionaryData = m_token[4];
            track1parsed = true;
            return true;

        } else {
            return false;
        }

    }

    // Parse track2 information
    public boolean parseTrack2(byte[] buf) {

        if (buf == null) {
            return false;
        }

        String s_buf = new String(buf);

        // 20 is the shortest string the bare pattern can accept with a 12-character account: 12 +
        // '=' + 4 + 3.
        if (s_buf.length() < 20) {
            return false;
        }
        String pattern_str_m = ";?([0-9|" + mask + "| " + "]{1,19})=(["
                + "0-9|" + mask + "]{4}" + ")(.{3})(.*)\\?";
        // Same layout as track 1 without the name field; the first pattern allows ';' and requires
        // '?', the second is the fallback.
        String pattern_str_b = "([0-9|" + mask + "| " + "]{1,19})=(["
                + "0-9|" + mask + "]{4}" + ")(.{3})(.*)";

        // Create pattern and matcher
        Pattern p_m = Pattern.compile(pattern_str_m);
        Pattern p_b = Pattern.compile(pattern_str_b);
        Matcher M_m = p_m.matcher(s_buf);
        Matcher M_b = p_b.matcher(s_buf);

        String[] m_token = null;
        // Always filled with digits only, whatever the level, because both the comparison with
        // track 1 and the below-3 result need digits alone.
        String tempStringAccount = "";
        
        // match pattern which include start and end sentinel
        if (M_m.find() && !Character.isDigit(s_buf.charAt(0))) {
            m_token = new String[M_m.groupCount()];
            // put Matcher's groups into String array
            for (int i = 1; i <= M_m.groupCount(); i++) {
                m_token[i - 1] = M_m.group(i);
            }

            if (m_token[0].length() < 12 || m_token[0].length() > 19) {
                return false;
            }
            
            // Card account number
            for (int i = 0; i < m_token[0].length(); i++) {
                char temp1 = m_token[0].charAt(i);
                if (Character.isDigit(temp1)) {
                    tempStringAccount = tempStringAccount + temp1;
                }
            }

            // After track 1 at a level below 3, track 2 only verifies: a different digit string or
            // expiry returns false with account and date left as they were, e.g.
            // '4111111111111111' against '4111111111111112'. Otherwise track 2 sets account and
            // expiry itself, and at level 3 or more this replaces what track 1 set.
            if (track1parsed && (securityLevel < 3)) {
                if (!accountNumber.equals(tempStringAccount)
                        || !expirationDate.equals(m_token[1])) {
                    return false;
                }
            } else {
                if(securityLevel < 3 ){
                    accountNumber = tempStringAccount;
                } else {
                    accountNumber = m_token[0];
                }
                expirationDate = m_token[1];
            }
            // The service code is taken from track 2 even when track 1 already set one, so after
            // both calls it holds the track 2 value.
            serviceCode = m_token[2];
            track2DiscretionaryData = m_token[3];
            return true;

        } else if (M_b.find()) {
            tempStringAccount = "";
            
            m_token = new String[M_b.groupCount()];

            // put Matcher's groups into String array
            for (int i = 1; i <= M_b.groupCount(); i++) {
                m_token[i - 1] = M_b.group(i);
            }

            if (m_token[0].length() < 12 || m_token[0].length() > 19) {
                return false;
            }
            
            // Card account number
            for (int i = 0; i < m_token[0].length(); i++) {
                char temp1 = m_token[0].charAt(i);
                if (Character.isDigit(temp1)) {
                    tempStringAccount = tempStringAccount + temp1;
                }
            }

            if (track1parsed && (securityLevel < 3)) {
                if (!accountNumber.equals(tempStringAccount)
                        || !expirationDate.equals(m_token[1])) {
                    return false;
                }
            } else {
                if(securityLevel < 3 ){
                    accountNumber = tempStringAccount;
                } else {
                    accountNumber = m_token[0];
                }
                expirationDate = m_token[1];
            }
            serviceCode = m_token[2];
            track2DiscretionaryData = m_token[3];
            return true;

        } else {
            return false;
        }

    }

    // 用于解析姓名
    // 调用适当的子方法来解析姓名
    private void nameParse(String name) {
        // Space format is the default; a '/' anywhere in the name switches to surname-first slash
        // parsing.
        char m_chFormat = ' ';

        try {
            if (name != null && name.length() != 0) {
                for (int i = 0; i < name.length(); i++) {
                    if (name.charAt(i) == '/') {
                        m_chFormat = '/';
                        break;
                    }
                }
                switch (m_chFormat) {
                case ' ':
                    nameParseSpace(name);
                    break;
                case '/':
                    nameParseSlash(name);
                    break;
                }
            } else {
                return;
            }// fi

        } catch (IndexOutOfBoundsException e) {
            // Index errors from either sub-parser are printed to standard error and swallowed, so
            // fields set before the failure keep their values.
            System.err.println("warning: name parse get fail");
        }
    }// 结束

    /**
     * Reads the name as first name, optional middle, surname and optional suffix, peeling parts
     * off the right end. E.g. 'JOHN A SMITH JR': 'JR' has two characters so it becomes the suffix,
     * then 'SMITH' the surname, 'A' the middle initial and 'JOHN' the first name; a lone word ends
     * up as firstName.
     */
    private void nameParseSpace(String name) throws IndexOutOfBoundsException {
        // 消除名称的前导和拖尾空格
        String sbstr = name.trim();
        int i, j;
        // 找到后缀分割点
        for (i = sbstr.length() - 1; i >= 0; i--) {
            if (sbstr.charAt(i) == ' ') {
                // i now indexes the first character after the last space; with no space the loop
                // leaves i at -1, which the check below treats as no suffix.
                i++;
                break;
            }
        }
        // 如果后缀存在
        if (i > 0) {
            // 如果后缀长度不超过2
            if (sbstr.length() - i <= 2) {
                // 将后缀赋值给此变量
                for (j = i; j < sbstr.length(); j++) {
                    // Any last word of one or two characters counts as a suffix, so 'JOHN SMITH
                    // AB' gives suffix 'AB' and surname 'SMITH'.
                    suffix = suffix + sbstr.charAt(j);
                }
                // 分割点向前移动以跳过空格
                i--;
            } else // 其他
            {
                // 分割点位于字符串最后
                i = sbstr.length();
            }
        } else // 其他
        {
            // 如果后缀不存在
            // 分割点位于字符串最后
            i = sbstr.length();
        }
        // 这时i表示分割点
        sbstr = sbstr.substring(0, i);
        // Trimming removes the space left before the suffix, so the surname search starts at a
        // real word.
        sbstr = sbstr.trim();

        // 找到姓氏和名字的分割点
        for (i = sbstr.length() - 1; i >= 0; i--) {
            // 分割点处的字符必须是空格
            if (sbstr.charAt(i) == ' ') {
                i++;
                break;
            }
        }
        // 如果分割点存在
        if (i > 0) {
            // 获取姓氏
            surname = sbstr.substring(i);
            surname = surname.trim();

            // 从名称中减去姓氏
            sbstr = sbstr.substring(0, i);
        }

        // 找到姓名和中间名的分割点
        sbstr = sbstr.trim();
        // This loop stops at index 0 rather than -1, so with no space i ends at 0, the middle
        // branch is skipped and the whole rest becomes firstName.
        for (i = sbstr.length() - 1; i > 0; i--) {
            // 分割点处的字符必须是空格
            if (sbstr.charAt(i) == ' ') {
                i++;
                break;
            }
        }
        // 如果中间名称存在
        if (i > 0 && (sbstr.length() - i) >= 1) {
            // 获取中间名称
            for (j = i; j < sbstr.length(); j++) {
                // Everything after the last space is taken, so a full middle name lands here, not
                // only one letter.
                middleInitial = middleInitial + sbstr.charAt(j);
            }

            // 从名称中减去中间名称
            sbstr = sbstr.substring(0, i);
        }
        firstName = sbstr.trim();

    } // 结束

    /**
     * Reads the name as surname with optional suffix, '/', then first name, optional middle and an
     * optional title after the last '.'. E.g. 'SMITH JR/JOHN A.MR' gives suffix 'JR', surname
     * 'SMITH', title 'MR', middle initial 'A' and first name 'JOHN'.
     */
    private void nameParseSlash(String name) throws IndexOutOfBoundsException {
        int i = 0, j = 0;
        String fPart, bPart;
        // 斜线前后的两部分
        String sbstrf = "";
        String sbstrb = "";

        // 扫描第一个斜线
        for (i = 0; i < name.length(); i++) {
            // 如果当前字符不是/
            if (name.charAt(i) != '/') {
                // Only characters before the first '/' go here; any later slashes stay in the back
                // part.
                sbstrf = sbstrf + name.charAt(i);
                continue;
            } else {
                // 如果此字符是斜杠
                // 跳过斜杠
                i++;
                // 跳出for循环
                break;
            }
        }
        // 把斜线后的部分保存
        for (; i < name.length(); i++) {
            sbstrb = sbstrb + name.charAt(i);
        }

        fPart = sbstrf;
        bPart = sbstrb;

        // 找后缀第一个分割点
        fPart = fPart.trim();
        for (i = fPart.length() - 1; i >= 0; i--) {// 指定循环开始位置
            if (fPart.charAt(i) == ' ') {
                i++;
                break;
            }// if 结束
        }// for 结束

        // 如果后缀分割点存在
        if (i > 0) {
            // 如果分割点后面的字符长度不超过2
            if (fPart.length() - i <= 2) {
                // 获取后缀
                for (j = i; j < fPart.length(); j++) {
                    // Unlike the space format, i is not moved back here; the trailing space this
                    // leaves on the surname is trimmed below.
                    suffix = suffix + fPart.charAt(j);
                }
            } else {
                // 分割点位于字符串最后
                i = fPart.length();
            }

        } else {
            // 分割点位于字符串最后
            i = fPart.length();
        }
        // 获取姓氏
        for (j = 0; j < i; j++) {
            // Copies fPart up to i, which is either the start of the suffix or the end of the
            // front part.
            surname = surname + fPart.charAt(j);
        }
        // 移除前导和拖尾空格
        surname = surname.trim();

        // 确定职位
        for (i = bPart.length() - 1; i >= 0; i--) {// 指定循环开始位置
            if (bPart.charAt(i) == '.') {
                break;
            }// if 结束
        }// for 结束
        // Only the last '.' counts; a '.' at index 0, or none at all (i ends at -1), leaves title
        // unset and bPart whole.
        if (i > 0) {
            for (j = i + 1; j < bPart.length(); j++) {
                // 产生职位
                title = title + bPart.charAt(j);
            }
            // 移除句点后的字符
            bPart = bPart.substring(0, i);
        }

        // 使用空格指定中间名称分割点
        bPart = bPart.trim();
        for (i = bPart.length() - 1; i >= 0; i--) {// 指定循环开始位置
            if (bPart.charAt(i) == ' ') {
                break;
            }// if 结束
        }// for 结束
        // After trimming, any space found here has text on both sides; with none, i is -1 and all
        // of bPart becomes firstName.
        if (i > 0 && (bPart.length() - 1 - i) > 0) {
            // 获取中间名称从名称中移除中间名称
            for (j = i + 1; j < bPart.length(); j++) {
                middleInitial = middleInitial + bPart.charAt(j);
            }
            bPart = bPart.substring(0, i);
        }
        firstName = bPart.trim();

    }// 结束

}
