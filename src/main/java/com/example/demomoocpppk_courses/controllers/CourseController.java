/*
 * Serves a logged-in user's course record over REST under /api, always keyed by the authenticated
 * principal's name as the record's nip. A first visit to the creation endpoint calls a remote
 * employee service at bknUrl, maps the returned "data" object into DataBkn, and builds a new
 * Course with zeroed progress, a random 40-character code and open, close and evaluation dates 14
 * days apart. Later endpoints find the record by that code, but only act when its nip matches the
 * caller. They overwrite one field, stamp the update time, user and client IP, and save through
 * CourseService.
 */
package com.example.demomoocpppk_courses.controllers;

import com.example.demomoocpppk_courses.models.Course;
import com.example.demomoocpppk_courses.models.DataBkn;
import com.example.demomoocpppk_courses.services.CourseService;
import com.example.demomoocpppk_courses.services.CourseService1;
import com.example.demomoocpppk_courses.services.impl.RequestServiceImpl;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.IOException;
import java.security.Principal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Any origin may call these endpoints, and browsers may cache the preflight answer for 3600
 * seconds.
 */
@CrossOrigin(origins = "*", maxAge = 3600)
@RestController
@RequestMapping("/api")
public class CourseController {

	@Autowired
    CourseService courseService;
	
	@Autowired
	CourseService1 courseService1;
	
	@Autowired
	RequestServiceImpl requestService;
	
	/**
	 * Base URL of the remote employee service; dataPegawaiJson appends the lookup path and nip to
	 * it.
	 */
	@Value("${bkn.url}")
	String bknUrl;
	
	/**
	 * The record is turned into a JSONObject and then read back through Jackson into a Map, so the
	 * response body is a plain map that Spring's JSON converter writes out.
	 */
	@GetMapping(path = "/HfSMuWBnI721VHN", produces = "application/json")
	@PreAuthorize("hasRole('ROLE_USER')")
	public ResponseEntity<Object> checkcourse(final Principal principal, HttpServletRequest request) throws JsonMappingException, JsonProcessingException {
		String username = principal.getName();
		Course course = courseService.findByNip(username);
		JSONObject json = new JSONObject();
		if(course != null)
		{
			// The JSONObject bean constructor builds its keys from the Course's public getters.
			JSONObject json_course = new JSONObject(course);
			json.put("peserta", json_course);
		}
		else {
			// "peserta" holds a string instead of an object when the user has no record, so
			// clients must handle both shapes.
			json.put("peserta", "Tidak ada data");
		}
	
		Map<String, Object> map = new ObjectMapper().readValue(json.toString(), new TypeReference<Map<String, Object>>(){});
		return new ResponseEntity<Object>(map, HttpStatus.OK);
	}
	
	/**
	 * Every branch answers 201, and only the message tells the outcome. If a record already
	 * exists, the reply is "successfully" without calling the remote service, so repeated calls
	 * create at most one record per nip.
	 */
	@GetMapping(path = "/MayMTcEisTJfRks", produces = "application/json")
	@PreAuthorize("hasRole('ROLE_USER')")
	public ResponseEntity<?> addcourse(final Principal principal, HttpServletRequest request) {
		String username = principal.getName();
		
		Course course = courseService.findByNip(username);
		
		if(course == null)
		{
			try {
				// check_course returns "successfully", "not successfully" or "failed"; the last
				// two are passed through as the message.
				String check = check_course(username, request);
				if(check.equals("successfully")) {
					return ResponseEntity.status(HttpStatus.CREATED).body(Collections.singletonMap("message", "successfully"));
				}
				return ResponseEntity.status(HttpStatus.CREATED).body(Collections.singletonMap("message", check));
			} catch (Exception e) {
				return ResponseEntity.status(HttpStatus.CREATED).body(Collections.singletonMap("message", "failed"));
			}
		}
		return ResponseEntity.status(HttpStatus.CREATED).body(Collections.singletonMap("message", "successfully"));
	}
	
	/**
	 * The filter makes a code owned by another nip look missing, so both an unknown code and
	 * another user's code give 404.
	 */
	@PostMapping("/eewdOBPeJoY1b6K/{code}")
	@PreAuthorize("hasRole('ROLE_USER')")
	public ResponseEntity<?> update_materi(@PathVariable String code, @RequestBody Course obj, final Principal principal, HttpServletRequest request) {
		String username = principal.getName();
		Optional<Course> course = courseService.findByCode(code).filter(c -> username.equals(c.getNip()));
		if (course.isPresent()) {
			Course _course = course.get();
			_course.setMateri(obj.getMateri());
			
			// Times are formatted as text in the JVM's default time zone, in the same pattern as
			// the other stamps in this class.
			SimpleDateFormat waktu = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			waktu.setTimeZone(TimeZone.getDefault());
	        
			_course.setUpdated_at(waktu.format(new Date()));
			_course.setUpdated_by_at(waktu.format(new Date()));
			_course.setUpdated_by(username);
			// The client IP comes from RequestServiceImpl and is stored on the record with each
			// write.
			_course.setIp(requestService.getClientIp(request));
			
			courseService.save(_course);
			return ResponseEntity.status(HttpStatus.CREATED).body(Collections.singletonMap("course", course));
		} 
		return new ResponseEntity<>(HttpStatus.NOT_FOUND);
	}
	
	/**
	 * Works like update_materi, but replaces the microlearning text instead of the materi text.
	 */
	@PostMapping("/SXqTsXhAJ1srgdr/{code}")
	@PreAuthorize("hasRole('ROLE_USER')")
	public ResponseEntity<?> update_microleaning(@PathVariable String code, @RequestBody Course obj, final Principal principal, HttpServletRequest request) {
		String username = principal.getName();
		Optional<Course> course = courseService.findByCode(code).filter(c -> username.equals(c.getNip()));
		if (course.isPresent()) {
			Course _course = course.get();
			_course.setMicrolearning(obj.getMicrolearning());
			
			SimpleDateFormat waktu = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			waktu.setTimeZone(TimeZone.getDefault());
	        
			_course.setUpdated_at(waktu.format(new Date()));
			_course.setUpdated_by_at(waktu.format(new Date()));
			_course.setUpdated_by(username);
			_course.setIp(requestService.getClientIp(request));
			
			courseService.save(_course);
			return ResponseEntity.status(HttpStatus.CREATED).body(Collections.singletonMap("course", course));
		} 
		return new ResponseEntity<>(HttpStatus.NOT_FOUND);
	}
	
	/**
	 * The guard reads the caller's record by nip, not the record behind the code. Once the
	 * caller's record has opened_remedial_at set, every call answers "already available" and
	 * changes nothing. The remedial window is opened only once per record.
	 */
	@GetMapping("/cXy5Yltoczx50l0/{code}")
	@PreAuthorize("hasRole('ROLE_USER')")
	public ResponseEntity<?> update_opened_remedial_at(@PathVariable String code, final Principal principal, HttpServletRequest request) {
		String username = principal.getName();
		Course check = courseService.findByNip(username);
		Optional<Course> course = courseService.findByCode(code).filter(c -> username.equals(c.getNip()));
		
		if(check == null || check.getOpened_remedial_at() == null)
		{
			if (course.isPresent()) {
				Course _course = course.get();
				 
				SimpleDateFormat waktu = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				waktu.setTimeZone(TimeZone.getDefault());
				
				// Digits are not pattern letters in SimpleDateFormat, so "00:00:00" is printed
				// literally and these stamps always fall at midnight.
				SimpleDateFormat waktu_1 = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
				waktu_1.setTimeZone(TimeZone.getDefault());
				
				Calendar calendar = Calendar.getInstance();
				// The close date is 30 calendar days ahead. A call on day 10 of a 31-day month
				// gives a closed_remedial_at of day 9 of the next month at 00:00:00.
				calendar.add(Calendar.DAY_OF_YEAR, 30);
				Date resultdate = calendar.getTime();
				
				_course.setOpened_remedial_at(waktu_1.format(new Date()));
				_course.setClosed_remedial_at(waktu_1.format(resultdate));
				_course.setIs_remedial(1);
				_course.setUpdated_at(waktu.format(new Date()));
				_course.setUpdated_by_at(waktu.format(new Date()));
				_course.setUpdated_by(username);
				_course.setIp(requestService.getClientIp(request));
				
				courseService.save(_course);
				return ResponseEntity.status(HttpStatus.CREATED).body(Collections.singletonMap("message", "successfully"));
			}
			else {
				return new ResponseEntity<>(HttpStatus.NOT_FOUND);
			}
		}
		else {
			return ResponseEntity.status(HttpStatus.CREATED).body(Collections.singletonMap("message", "already available"));
		}
		
	}
	
	/**
	 * This lookup goes through CourseService1, which returns an Optional, but the save goes
	 * through CourseService. A missing record still answers 201, with "failed" under "evaluation".
	 */
	@PostMapping("/MIAJEwMVlMgUrYw")
	@PreAuthorize("hasRole('ROLE_USER')")
	public ResponseEntity<?> submit_evaluasi_akademik(@RequestBody Course obj, final Principal principal, HttpServletRequest request) {
		String username = principal.getName();
		Optional<Course> course = courseService1.findByNip(username);
		if (course.isPresent()) {
			Course _course = course.get();
			 
			_course.setEvaluasi_pilihan_ganda(obj.getEvaluasi_pilihan_ganda());
			// Flags the multiple-choice part as done. The score itself is copied unchanged from
			// the request body.
			_course.setIs_selesai_pilihan_ganda(1);
			
			SimpleDateFormat waktu = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			waktu.setTimeZone(TimeZone.getDefault());
			
			_course.setUpdated_at(waktu.format(new Date()));
			_course.setSelesai_at(waktu.format(new Date()));
			_course.setUpdated_by(username);
			_course.setIp(requestService.getClientIp(request));
			
			courseService.save(_course);
			return ResponseEntity.status(HttpStatus.CREATED).body(Collections.singletonMap("evaluation", "successfully"));
	    }
		return ResponseEntity.status(HttpStatus.CREATED).body(Collections.singletonMap("evaluation", "failed"));
	}
	
	
	/**
	 * Fetches the employee from the remote service and creates a record only when both status
	 * fields match the expected values. Any exception, such as a network error or a null DataBkn
	 * whose getter call fails, ends in "failed".
	 */
	public String check_course(String username, HttpServletRequest request) {
		DataBkn data_bkn = new DataBkn();
		
		try {
			data_bkn = dataBKN(username);
        	Course course = new Course();
        	if(data_bkn.getKedudukanPnsNama().equals("PPPK Aktif") && data_bkn.getStatusPegawai().equals("PPPK")){
        			course.setNip(data_bkn.getNipBaru());
        			course.setNama(data_bkn.getNama());
        			course.setInstansi(data_bkn.getInstansiKerjaNama().toUpperCase());
        			course.setJabatan(data_bkn.getJabatanNama());
        			course.setPangkat(data_bkn.getGolRuangAkhir().toUpperCase());
        			course.setTempat_lahir(data_bkn.getTempatLahir());
        			course.setTanggal_lahir(data_bkn.getTglLahir());
        			course.setJenis_kelamin(data_bkn.getJenisKelamin());
        			
        			// Progress starts as text arrays of zeros. update_materi and
        			// update_microleaning later replace these strings whole with whatever the
        			// request body carries.
        			String mt = "[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0]";
        			String mc = "[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0]";
        			
        			course.setMateri(mt);
        			course.setMicrolearning(mc);
					course.setSkor(0);
					course.setSikap_perilaku(0);
					course.setEvaluasi_pilihan_ganda(0);
					course.setEvaluasi_essay(0);
        			// This 40-character code becomes the lookup key for the code-based endpoints.
        			course.setCode(GeneratingRandomAlphanumeric());
        			course.setIs_active(1);
        			course.setIs_remedial(0);
        			course.setIs_selesai(0);
        			course.setIs_selesai_essay(0);
        			course.setIs_selesai_pilihan_ganda(0);
        			course.setItem(0);
        			
        			// Three formats are used below: a full timestamp, a date with a fixed midnight
        			// time, and a bare date.
        			SimpleDateFormat waktu = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        			waktu.setTimeZone(TimeZone.getDefault());
        			
        			SimpleDateFormat waktu_1 = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
        			waktu_1.setTimeZone(TimeZone.getDefault());
        			
        			SimpleDateFormat waktu_2 = new SimpleDateFormat("yyyy-MM-dd");
        			waktu_1.setTimeZone(TimeZone.getDefault());
        			
        			Calendar calendar = Calendar.getInstance();
        			// Both calendars move 14 days ahead. closed_course_at and opened_evaluation_at
        			// therefore name the same day: the first has a midnight time, the second has
        			// none.
        			calendar.add(Calendar.DAY_OF_YEAR, 14);
        			Date resultdate = calendar.getTime();
        			
        			Calendar calendar_1 = Calendar.getInstance();
        			calendar_1.add(Calendar.DAY_OF_YEAR, 14);
        			Date resultdate_1 = calendar_1.getTime();
        			
        			course.setOpened_course_at(waktu_1.format(new Date()));
        			course.setClosed_course_at(waktu_1.format(resultdate));
        			course.setOpened_evaluation_at(waktu_2.format(resultdate_1));
        			course.setCreated_by(username);
        			course.setCreated_by_at(waktu.format(new Date()));
        			course.setCreated_at(waktu.format(new Date()));
        			
        			// Placeholder text until these fields are filled in elsewhere.
        			course.setType("Belum ada");
        			course.setLemdik("Belum ada");
        			course.setAngkatan("Belum ada");
        			course.setIp(requestService.getClientIp(request));
    				
        			courseService.save(course);
        			return "successfully";
        	}
        	else {
        		return "not successfully";
        	}
		} catch (Exception e) {
        	/* failed */
        	return "failed";
		}
	}


	/**
	 * Sets Unirest's global connect and socket timeouts to 20 seconds, then returns the response
	 * body whatever the HTTP status.
	 */
	String dataPegawaiJson(String nip) throws UnirestException {
		Unirest.setTimeouts(20000, 20000);
		HttpResponse<String> response = Unirest.get(bknUrl + "/bkn/datapegawai/asnpns/"+nip).asString();
		return response.getBody();
	}

	/**
	 * If the body is not a JSON object, the JSONObject constructor throws and the error reaches
	 * the caller. Only the extraction of "data" is guarded: a missing key or a failed Gson mapping
	 * returns null.
	 */
	public DataBkn dataBKN(String nip) throws UnirestException, IOException {
		String response = dataPegawaiJson(nip);
		Gson g = new Gson();
		Unirest.setTimeouts(20000, 20000);
		JSONObject jsonObj = new JSONObject(response);
		DataBkn dataApiBKNInput ;
		try {
			String dataJson = jsonObj.get("data").toString();
			dataApiBKNInput = g.fromJson(dataJson, DataBkn.class);
		} catch (Exception e) {
			dataApiBKNInput = null;
		}
		return dataApiBKNInput;
	}
	
	/**
	 * random.ints(48, 123) draws from '0' through 'z', since the upper bound is exclusive. The
	 * filter then drops 58–64 and 91–96, for example ':' (58) and '_' (95). Rejected values are
	 * just skipped, so drawing goes on until 40 accepted characters are collected.
	 */
	public String GeneratingRandomAlphanumeric() {
		 int leftLimit = 48; // numeral '0'
		 int rightLimit = 122; // letter 'z'
		 int targetStringLength = 40;
		 // SecureRandom makes the codes hard to predict, which matters because a code and a
		 // matching nip are all the update endpoints check.
		 Random random = new SecureRandom();
		 
		 // keep only digits and ASCII letters
		 String generatedString = random.ints(leftLimit, rightLimit + 1)
		   .filter(i -> (i <= 57 || i >= 65) && (i <= 90 || i >= 97))
		   .limit(targetStringLength)
		   .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
		   .toString();
		 return generatedString;
	}
}
