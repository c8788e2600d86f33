/*
 * Screens uploaded code in multipart requests before the application reads it. getParts reads each
 * part as UTF-8 text and turns Java escapes into the characters they stand for. It then strips
 * comments and joins identifiers to a following '(', and tests the result. A part is kept only if
 * this normalised text passes the configured sensitive-key check and every import statement passes
 * checkCodeForInvalidImports; any other part is dropped with a warning. removeAllComments and
 * formatMethodCalls are scanners over the shared State enum that copy string and char literals
 * unchanged, and the comment pass must run first because formatMethodCalls has no comment states.
 */
package com.jaltenia.security.patch.filter.wrapper;

import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomCodeRequestWrapper extends HttpServletRequestWrapper {
    private static final Logger logger = LoggerFactory.getLogger(CustomCodeRequestWrapper.class);

    /**
     * Filled once in the static block from configuration; getParts tests each normalised part body
     * against it.
     */
    private static final List<String> SENSITIVE_KEY_LISTS = new ArrayList<>();
    /**
     * These three patterns are read from configuration at class initialisation and compiled anew
     * on each use; IMPORT_REGEX must match a whole import statement including the ';' that
     * isValidImport adds back.
     */
    private static final String IMPORT_REGEX = SecurityResourceOperator.getStringWithKey("CustomCodeRequestWrapper.IMPORT_REGEX");
    private static final String MULTIPLE_WHITESPACE_REGEX = SecurityResourceOperator.getStringWithKey("CustomCodeRequestWrapper.MULTIPLE_WHITESPACE_REGEX");
    private static final String ADJACENT_SEMICOLON_REGEX = SecurityResourceOperator.getStringWithKey("CustomCodeRequestWrapper.ADJACENT_SEMICOLON_REGEX");

    static {
        SENSITIVE_KEY_LISTS.addAll(SecurityResourceOperator.getUriListWithKey("CustomCodeRequestWrapper.SENSITIVE_KEY_LISTS"));
    }

    public CustomCodeRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
    }

    /**
     * 进行自定义代码进行特定字符安全校验
     *
     * @return 校验通过的 part
     * @throws ServletException
     * @throws IOException
     */
    @Override
    public Collection<Part> getParts() throws ServletException, IOException {
        // The same Part objects are passed on, so a kept part still serves its original bytes; the
        // normalised text is used only to decide whether to keep it.
        Collection<Part> sourceParts = super.getParts();
        Collection<Part> newParts = new ArrayList<>();
        for (Part sourcePart : sourceParts) {
            // Null when the part cannot be read; both text passes return null unchanged, and the
            // part is dropped.
            String bodyData = getBodyString(sourcePart.getInputStream());
            // 校验
            // 去除代码中所有的注释
            bodyData = removeAllComments(bodyData);
            // 去除括号前所有的空格
            bodyData = formatMethodCalls(bodyData);
            // 字符校验
            if (bodyData != null && !JalteniaURIStringUtils.ListContainsStr(SENSITIVE_KEY_LISTS, bodyData)) {
                // 引用合法性校验
                if (checkCodeForInvalidImports(bodyData)) {
                    // Only a part that passed both checks reaches this add; the continue skips the
                    // warning below, which every other part, including an unreadable one, falls
                    // through to.
                    newParts.add(sourcePart);
                    continue;
                }
            }
            //如果校验发现敏感字符就不做处理
            logger.warn("监测到敏感字符！");
        }
        // When every part fails the collection is empty, so callers see an upload with no parts
        // rather than an exception.
        return newParts;
    }

    /**
     * 读取multiPart part
     *
     * @param inputStream part 的输入流
     * @return 反转义后的内容，读取失败时为 null
     */
    public static String getBodyString(InputStream inputStream) {
        // Each line is appended with a newline, so CRLF and CR endings both become LF and
        // non-empty input always ends in LF; an empty stream gives an empty string, not null.
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        String result = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            // unescapeJava turns escape sequences written in the text, such as \t or backslash-u
            // forms, into the characters they stand for, so escaped spellings are checked in
            // decoded form; an IOException leaves result null.
            result = StringEscapeUtils.unescapeJava(sb.toString());
        } catch (IOException e) {
            logger.error("代码检测失败！", e);
        } finally {
            // The part stream and the reader are closed in separate try blocks, so a failure
            // closing one still lets the other be closed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("代码检测失败！", e);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.error("代码检测失败！", e);
                }
            }

        }
        return result;
    }

    /**
     * 执行代码引用检查
     *
     * @param code 待检查的代码
     * @return true表示通过检查，false表示有不符合规范的引用
     */
    public static boolean checkCodeForInvalidImports(String code) {
        // 相连的分号之间内容空白
        if (Pattern.compile(ADJACENT_SEMICOLON_REGEX).matcher(code).find()) {
            // Any match of the configured adjacent-semicolon pattern anywhere in the text rejects
            // the whole part before the text is split.
            return false;
        }
        // Splitting removes every ';', so isValidImport gets each statement with one ';' added
        // back; "import a.B; int x" gives the pieces "import a.B" and " int x".
        String[] statements = code.split(";");
        // 引用代码分词检验
        for (String statement : statements) {
            // Trimming drops newlines and indentation before the prefix test; pieces that are
            // empty after trimming, such as the tail after a final ';', are skipped.
            statement = statement.trim();
            if (statement.isEmpty()) {
                continue;
            }

            // 检查是否为引用代码
            if (statement.startsWith("import")) {
                // 连续空格缩减检验
                if (Pattern.compile(MULTIPLE_WHITESPACE_REGEX + "{2,}").matcher(statement).find()) {
                    // The quantifier {2,} is appended to the configured pattern, so it applies to
                    // that pattern's last element; the prefix test above is textual, so any
                    // trimmed piece beginning with the letters import is checked here.
                    return false;
                }
                // 检查单条引用是否合法
                if (!isValidImport(statement + ";")) {
                    // One failing import rejects the whole part; pieces not starting with import
                    // are never checked, so code without imports passes this method.
                    return false;
                }
            }
        }
        // Reached when no import piece failed, including text with no imports at all.
        return true;
    }

    /**
     * 验证单条引用语句是否合法
     *
     * @param statement 单条引用语句
     * @return true表示合法，false表示不合法
     */
    private static boolean isValidImport(String statement) {
        // 不允许通配符导入
        if (statement.contains("*")) {
            // A '*' anywhere rejects the statement before the pattern is tried, so import a.b.*;
            // fails whatever IMPORT_REGEX allows.
            return false;
        }

        // 使用正则表达式匹配合法引用的模式
        Pattern pattern = Pattern.compile(IMPORT_REGEX);
        // matches requires the pattern to cover the whole statement, unlike the find calls in
        // checkCodeForInvalidImports.
        Matcher matcher = pattern.matcher(statement);

        // 如果未匹配上，则不合法
        if (!matcher.matches()) {
            return false;
        }

        return true;
    }

    /**
     * 去除文本所有注释
     *
     * @param javaCode 代码文本
     * @return 去除注释后的文本
     */
    public static String removeAllComments(String javaCode) {
        if (javaCode == null || javaCode.isEmpty()) {
            return javaCode;
        }

        // One left-to-right scan with a single character of lookahead; the state decides whether
        // each character is copied or dropped.
        StringBuilder result = new StringBuilder();
        int length = javaCode.length();
        int i = 0;
        State state = State.CODE;

        while (i < length) {
            char current = javaCode.charAt(i);

            switch (state) {
                case CODE:
                    if (current == '/' && i + 1 < length && javaCode.charAt(i + 1) == '/') {
                        state = State.SINGLE_LINE_COMMENT;
                        i += 2; // Skip the next character '/'
                    } else if (current == '/' && i + 1 < length && javaCode.charAt(i + 1) == '*') {
                        state = State.MULTI_LINE_COMMENT;
                        i += 2; // Skip the next character '*'
                    } else if (current == '"') {
                        result.append(current);
                        state = State.STRING_LITERAL;
                        i++;
                    } else if (current == '\'') {
                        result.append(current);
                        state = State.CHAR_LITERAL;
                        i++;
                    } else {
                        // Append current character to result and move to the next character
                        result.append(current);
                        i++;
                    }
                    break;
                case SINGLE_LINE_COMMENT:
                    // A line comment ends at its newline, which is kept: "int a; // note" followed
                    // by a newline becomes "int a; " followed by the newline, and a final line
                    // comment without a newline runs to the end of the text.
                    if (current == '\n') {
                        result.append(current); // Append newline to keep the line structure
                        state = State.CODE;
                    }
                    i++;
                    break;
                case MULTI_LINE_COMMENT:
                    if (current == '*' && i + 1 < length && javaCode.charAt(i + 1) == '/') {
                        state = State.CODE;
                        i += 2; // Skip the next character '/'
                    } else {
                        i++;
                    }
                    break;
                case STRING_LITERAL:
                    result.append(current);
                    // A backslash takes the next character with it, so an escaped quote never
                    // closes the literal and an escaped backslash does not keep it open.
                    if (current == '\\' && i + 1 < length) {
                        result.append(javaCode.charAt(++i));
                    } else if (current == '"') {
                        state = State.CODE;
                    }
                    i++;
                    break;
                // Character literals follow the same escape rule as strings, so the quote in '\''
                // does not end the literal.
                case CHAR_LITERAL:
                    result.append(current);
                    if (current == '\\' && i + 1 < length) {
                        result.append(javaCode.charAt(++i));
                    } else if (current == '\'') {
                        state = State.CODE;
                    }
                    i++;
                    break;
            }
        }

        return result.toString();
    }

    /**
     * Removes whitespace between a run of identifier characters and a following '(', so "exec (x)"
     * and "exec\t\n(x)" both become "exec(x)"; everything else, literal contents included, is
     * copied unchanged, and comment markers are treated as ordinary characters, which is why
     * removeAllComments runs first.
     */
    public static String formatMethodCalls(String javaCode) {
        if (javaCode == null || javaCode.isEmpty()) {
            return javaCode;
        }

        StringBuilder result = new StringBuilder();
        int length = javaCode.length();
        int i = 0;
        State state = State.CODE;

        while (i < length) {
            char current = javaCode.charAt(i);

            switch (state) {
                case CODE:
                    if (current == '"') {
                        result.append(current);
                        state = State.STRING_LITERAL;
                        i++;
                    } else if (current == '\'') {
                        result.append(current);
                        state = State.CHAR_LITERAL;
                        i++;
                    } else if (Character.isJavaIdentifierPart(current)) {
                        // Start of a potential method name
                        StringBuilder methodName = new StringBuilder();
                        // The run uses isJavaIdentifierPart, which also accepts digits, '$' and
                        // '_'; in "a.b (" the '.' ends one run and the run "b" is joined to '(' as
                        // "a.b(".
                        methodName.append(current);
                        i++;

                        // Collect the entire method name
                        while (i < length && Character.isJavaIdentifierPart(javaCode.charAt(i))) {
                            methodName.append(javaCode.charAt(i));
                            i++;
                        }

                        // Check for spaces between method name and '('
                        StringBuilder whitespace = new StringBuilder();
                        boolean foundParenthesis = false;

                        // Only whitespace is skipped while looking for '('; the first other
                        // character ends the lookahead without being consumed, so the outer loop
                        // handles it next.
                        while (i < length) {
                            char whitespaceChar = javaCode.charAt(i);
                            if (whitespaceChar == '(') {
                                foundParenthesis = true;
                                i++;
                                break;
                            } else if (Character.isWhitespace(whitespaceChar)) {
                                whitespace.append(whitespaceChar);
                                i++;
                            } else {
                                break;
                            }
                        }

                        result.append(methodName);
                        if (foundParenthesis) {
                            result.append('(');
                        } else {
                            // Without a '(' the skipped whitespace is written back unchanged, so
                            // "int  x" keeps both spaces, and whitespace at the end of the text is
                            // kept too.
                            result.append(whitespace);
                        }
                    } else {
                        // Append current character to result and move to the next character
                        result.append(current);
                        i++;
                    }
                    break;

                // The literal states mirror removeAllComments, so "a (" inside a string keeps its
                // space.
                case STRING_LITERAL:
                    result.append(current);
                    if (current == '\\' && i + 1 < length) {
                        result.append(javaCode.charAt(++i));
                    } else if (current == '"') {
                        state = State.CODE;
                    }
                    i++;
                    break;

                case CHAR_LITERAL:
                    result.append(current);
                    if (current == '\\' && i + 1 < length) {
                        result.append(javaCode.charAt(++i));
                    } else if (current == '\'') {
                        state = State.CODE;
                    }
                    i++;
                    break;
            }
        }

        return result.toString();
    }

    /**
     * Shared by both scanners; formatMethodCalls only ever enters CODE and the two literal states.
     */
    private enum State {
        CODE,
        SINGLE_LINE_COMMENT,
        MULTI_LINE_COMMENT,
        STRING_LITERAL,
        CHAR_LITERAL
    }
}
