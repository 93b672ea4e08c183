/*
 * Holds connection settings for an ascp upload and turns them into a process argument list. A
 * template whose arguments are separated by "<>" has its placeholders replaced literally. It is
 * then split on "<>", so each piece becomes one argument.
 */
package com.fenvitor.transport.aspera;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

/**
 * aspera config.
 */
@Data
public class AsperaConfig {
    /**
     * Default template, used when no custom format has been set; "{D}" sits right after "-T" so
     * that multipart adds a separate argument.
     */
    private  static String FORMAT = "{EXE}<>-L<>{LOG_PATH}<>-v<>--policy=fair<>-l<>500m<>-m<>1m<>-k<>1<>-T{D}<>-P<>{SSH-PORT}<>-O<>{FASP-PORT}<>--file-checksum=md5<>--mode<>send<>{SRC}<>{USER}@{HOST}:{DEST}";

    private String host = "127.0.0.1";
    private String password = "123456";
    private String logPath = Paths.get(System.getenv("appdata"),"\\Local\\xneo-transporter\\logs").toString();

    private String user = "aspera";

    private String exe = "C:\\Users\\admin\\Desktop\\Aspera\\aspera\\bin\\ascp.exe";

    private String SSHPort = "10026";
    private String FASPPort = "33001";

    /**
     * 根据命令模版生成命令
     */
    private String format;
    public List<String> command(Path source, Path target, boolean multipart){
        if(this.format ==null){
            this.format = FORMAT;
        }
        // With multipart, "-T{D}" becomes "-T<>-d" and splits into "-T" and "-d"; without it, only
        // "-T" remains.
        String cmd = this.format
                .replace("{SRC}",source.toString())
                .replace("{DEST}",target.toString())
                .replace("{LOG_PATH}", this.logPath)
                .replace("{HOST}",this.host)
                .replace("{EXE}",this.exe)
                .replace("{SSH-PORT}",this.SSHPort)
                .replace("{FASP-PORT}",this.FASPPort)
                .replace("{USER}",this.user)
                .replace("{D}",multipart? "<>-d":"");
        return Arrays.asList(cmd.split("<>"));
    }
}
