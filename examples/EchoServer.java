/*
 * Starts the server on its default port, replying with each command uppercased.
 */
import com.huawei.exam.ExamSocketServer;

//示例:在默认端口5555上把每条命令转为大写后返回
public class EchoServer {
	public static void main(String[] args) {
		new ExamSocketServer(cmd -> (new String(cmd).toUpperCase() + "\r\n").getBytes()).start();
	}
}
