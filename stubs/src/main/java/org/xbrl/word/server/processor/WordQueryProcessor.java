// Stand-in for the maker's org.xbrl.word.server.processor.WordQueryProcessor (library not served by any registry): the
// processor of query requests the server's query workers run. A query names validations (validateID, bulletinID,
// companyCode per row); the answer is the stored response of the first one found (this year or last, see
// WordValidateProcessor), with the file results of the others added. A validation not found answers WAITING when its
// request was taken in (<validateID>_req.xml exists), else ERROR. A data query (QueryDataRequest) is answered by the
// project's TopicServiceI.queryDataResult, the bean of the running WordReportServer's Spring context; what it throws
// answers ERROR with its message.
package org.xbrl.word.server.processor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import net.obsavex.cloud.server.WordReportServer;
import net.obsavex.cloud.word.service.TopicServiceI;

import org.xbrl.word.common.Request;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.WordRequest;
import org.xbrl.word.common.WordResponse;
import org.xbrl.word.common.processor.WordProcessor;
import org.xbrl.word.common.processor.WordProcessorBase;
import org.xbrl.word.common.protocol.QueryDataRequest;
import org.xbrl.word.common.protocol.QueryRequest;
import org.xbrl.word.common.protocol.ValidateResponse;
import org.xbrl.word.common.protocol.ValidateResultType;

public class WordQueryProcessor extends WordProcessorBase implements WordProcessor {

	@Override
	public WordResponse process(WordRequest request) {
		try {
			return query(request);
		} finally {
			request.getTraceMemo().setProcessEndTime(new Date());
			getServerContext().getDbWriteService().save(request);
		}
	}

	@Override
	public Response process(Request request) {
		return process((WordRequest) request);
	}

	private WordResponse query(WordRequest request) {
		if (request instanceof QueryDataRequest)
			try {
				return ((WordReportServer) getServerContext()).getApplicationContext().getBean(TopicServiceI.class)
						.queryDataResult((QueryDataRequest) request);
			} catch (Exception e) {
				ValidateResponse error = new ValidateResponse();
				error.setValidateResult(ValidateResultType.ERROR);
				error.setSummaryMessage(e.getMessage());
				return error;
			}
		ValidateResponse answer = null;
		boolean taken = false;
		if (request instanceof QueryRequest) {
			for (QueryRequest.QueryRow row : ((QueryRequest) request).getRows()) {
				try {
					for (int i = 0; i < 2; i++) {
						File dir = WordValidateProcessor.getCheckDir(getServerContext(), getYear(-i),
								row.getCompanyCode(), row.getBulletinID(), row.getValidateID());
						if (dir == null)
							break;
						File result = new File(dir, row.getValidateID() + "_result.xml");
						if (result.isFile()) {
							ValidateResponse found = new ValidateResponse();
							found.loadXml(new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8));
							if (answer == null)
								answer = found;
							else
								answer.getAttachments().addAll(found.getAttachments());
							break;
						}
						if (new File(dir, row.getValidateID() + "_req.xml").isFile())
							taken = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (answer != null)
			return answer;
		ValidateResponse response = new ValidateResponse();
		if (request instanceof QueryRequest && !((QueryRequest) request).getRows().isEmpty()) {
			QueryRequest.QueryRow first = ((QueryRequest) request).getRows().get(0);
			response.setValidateID(first.getValidateID());
			response.setBulletinID(first.getBulletinID());
			response.setCompanyCode(first.getCompanyCode());
		}
		if (taken) {
			response.setValidateResult(ValidateResultType.WAITING);
			response.setSummaryMessage("validation not finished");
		} else {
			response.setValidateResult(ValidateResultType.ERROR);
			response.setSummaryMessage("validation not found");
		}
		return response;
	}
}
