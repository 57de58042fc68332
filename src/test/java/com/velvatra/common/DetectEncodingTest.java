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

    // the reader decodes the file with the name it gets back (BookPageFactory.getalllines) and splits
    // lines on two-byte newlines for exactly this name; TxtActivityTest reads only UTF-8 and GBK books
    @Test
    public void namesAUtf16FileWithAByteOrderMark() throws Exception {
        byte[] body = TEXT.getBytes("UTF-16LE");
        byte[] utf16 = new byte[body.length + 2];
        utf16[0] = (byte) 0xFF;
        utf16[1] = (byte) 0xFE;
        System.arraycopy(body, 0, utf16, 2, body.length);
        File file = tmp.newFile("utf16.txt");
        Files.write(file.toPath(), utf16);
        assertEquals("UTF-16LE", new DetectEncoding().detectEncoding(file));
    }
}
