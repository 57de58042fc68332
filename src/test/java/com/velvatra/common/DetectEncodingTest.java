package com.velvatra.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DetectEncodingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String TEXT = "第一章 风起\n他推开窗，看见远处的山峦在晨雾中若隐若现。"
            + "村子里的人们早已起床，炊烟袅袅升起，鸡鸣犬吠之声此起彼伏。\n"
            + "今天是赶集的日子，街上熙熙攘攘，卖菜的、卖布的、说书的，应有尽有。\n";

    private String detect(String name, byte[] bytes) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), bytes);
        return new DetectEncoding().detectEncoding(file);
    }

    // the reader decodes the file with the name it gets back (BookPageFactory.getalllines)
    @Test
    public void givesTheCharsetTheReaderDecodesWith() throws Exception {
        byte[] utf8 = TEXT.getBytes("UTF-8");
        assertEquals("UTF-8", detect("utf8.txt", utf8));

        byte[] gbk = TEXT.getBytes("GBK");
        String gbkName = detect("gbk.txt", gbk);
        assertEquals("GB18030", gbkName);
        assertEquals(TEXT, new String(gbk, gbkName));

        // with a byte-order mark; the reader splits lines on two-byte newlines for exactly this name
        byte[] body = TEXT.getBytes("UTF-16LE");
        byte[] utf16 = new byte[body.length + 2];
        utf16[0] = (byte) 0xFF;
        utf16[1] = (byte) 0xFE;
        System.arraycopy(body, 0, utf16, 2, body.length);
        assertEquals("UTF-16LE", detect("utf16.txt", utf16));
    }
}
