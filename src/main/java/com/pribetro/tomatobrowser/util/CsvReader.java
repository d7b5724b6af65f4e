/*
 * Parses delimited text into string arrays, one record per readNext call. Each call goes through
 * readLine, which drops the header lines once and marks end of input. parseLine then splits on the
 * separator outside quotes. When a quote is still open at the end of a line, parseLine calls
 * readLine again and joins the next line with "\n". Once hasMore turns false it stays false, and
 * every later call returns null.
 */
package com.pribetro.tomatobrowser.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * 通用csv处理类。可以读取任何csv格式.
 * 如果文件格式特殊，也可以继承该类
 *
 */
public class CsvReader {

    /**
     * 文件读取者句柄
     */
    private BufferedReader reader;

    /**
     * 文件数据分隔符
     */
    private char separator;
    /**
     * 当文件数据中包含分割符时，需要把文件数据放在引号中，如 :xx"anc,def,7"xx。
     * 这时候程序会把 anc,def,7当成一个数据处理
     */
    private char quote;

    /**
     * 文件开头是否需要过滤，即有些文件有标题和其他信息
     */
    private int skipLines;
    /**
     * 标识开头需要过滤的行是否已经跳过
     */
    private boolean headerSkipped;

    /**
     * 是否还有未读的行
     */
    private boolean hasMore = true;

    /**
     * skipLines is the number of physical lines thrown away before the first record is read.
     */
    public CsvReader(Reader reader, char separator, char quote, int skipLines){
        this.reader = new BufferedReader(reader);
        this.separator = separator;
        this.quote = quote;
        this.skipLines = skipLines;
    }

    public CsvReader(Reader reader){
        this(reader, ',', '"', 0);
    }


    /**
     * 读取文件的下一行数据
     * 如果已经读完了整个文件，会返回null
     */
    public String[] readNext() throws IOException {
        String nextLine = readLine();

        // hasMore is checked before parsing. A record whose open quote runs into end of input is
        // still returned with the text gathered so far, and the next call returns null.
        return hasMore ? parseLine(nextLine) : null;
    }

    private String readLine() throws IOException {
        // 判断文件是否需要忽略开头的某几行
        if(!headerSkipped){
            for(int i=0; i < skipLines; i++){
                reader.readLine();
            }
            headerSkipped = true;
        }
        String line = reader.readLine();
        if(line == null){
            hasMore = false;
        }
        return hasMore ? line : null;
    }

    private String[] parseLine(String nextLine) throws IOException {
        if(nextLine == null){
            return null;
        }
        List tokensInLine = new ArrayList();
        StringBuffer currentToken = new StringBuffer();
        boolean inQuotes = false;
        String currentLine = nextLine;
        // The loop runs again only while a quote is open. Each extra pass adds "\n" to the current
        // token and continues it on the next physical line.
        do{
            if(inQuotes){
                currentToken.append("\n");
                currentLine = readLine();
                if(currentLine == null){
                    break;
                }
            }
            for(int i =0;i < currentLine.length();i++){
                char c = currentLine.charAt(i);
                if(c == quote){
                    // 如果当前字符是引号时，有以下特殊情况
                    //1. 当前数据在引号内且下一个字符也是引号，则说明,当前字符是转义字符，不是引号
                    //2. 当前字符是引号，但是当前在引号之外，表示引号数据开始了
                    if(inQuotes && currentLine.length() > i+1 && currentLine.charAt(i+1) == quote){
                       currentToken.append(currentLine.charAt(i+1));
                       i++;
                    }else{
                        // 切换是否在引号内
                        if(inQuotes){
                            inQuotes = false;
                        }else{
                            inQuotes = true;
                        }
                        // The quote character itself is kept only past index 2, when a character
                        // follows it and neither neighbour is the separator. For x,"ab",y both
                        // quotes are dropped and the result is x, ab, y.
                        if(i > 2 && currentLine.charAt(i - 1) != separator
                            && currentLine.length() > i + 1 && currentLine.charAt(i+1) != separator){
                            currentToken.append(c);
                        }
                    }
                }else if(c == separator && !inQuotes){
                    tokensInLine.add(currentToken.toString());
                    currentToken = new StringBuffer();
                } else{
                    currentToken.append(c);
                }
            }
        }while(inQuotes);

        // The last token is always added, so an empty line gives one empty string and "a," gives
        // "a" and "".
        tokensInLine.add(currentToken.toString());

        return (String[])tokensInLine.toArray(new String[0]);
    }



}
