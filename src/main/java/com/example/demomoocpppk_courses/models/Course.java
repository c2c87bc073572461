/*
 * JPA entity for one participant's course row, with a database-assigned id and Lombok getters and
 * setters for every field. Dates are kept as text, flags as Integer values, and progress lists as
 * single bracketed strings.
 */
package com.example.demomoocpppk_courses.models;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Course {

	/**
	 * IDENTITY leaves id null on a new Course until the database assigns it on insert; save
	 * returns the stored entity carrying it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String nip;
	private String nama;
	private String instansi;
	private String jabatan;
	private String pangkat;
	private String tempat_lahir;
	private String tanggal_lahir;
	private String jenis_kelamin;
	/**
	 * Each progress field holds the whole list as one string, such as fifty zeros at registration,
	 * and is overwritten as a unit.
	 */
	private String materi;
	private String microlearning;
	private Integer skor;
	private Integer sikap_perilaku;
	private Integer evaluasi_pilihan_ganda;
	private Integer evaluasi_essay;
	/**
	 * Lookup key for the progress and remedial endpoints; registration fills it with 40 letters
	 * and digits.
	 */
	private String code;
	private Integer is_active;
	private Integer is_remedial;
	private Integer is_selesai;
	private Integer is_selesai_essay;
	private Integer is_selesai_pilihan_ganda;
	private Integer item;
	private String opened_course_at;
	private String closed_course_at;
	private String opened_evaluation_at;
	private String opened_remedial_at;
	private String closed_remedial_at;
	private String created_by;
	private String created_by_at;
	private String created_at;
	private String updated_at;
	private String updated_by_at;
	private String updated_by;
	private String selesai_at;
	private String type;
	private String lemdik;
	private String angkatan;
	private String ip;
}
