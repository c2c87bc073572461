/*
 * Getter-only holder for an employee record; nothing here sets the fields, so they are filled from
 * outside, for example by deserialization.
 */
package com.example.demomoocpppk_courses.models;

import lombok.Getter;

@Getter
public class DataBkn {

	private String nipBaru;
	private String nama;
	private String instansiKerjaNama;
	private String jabatanNama;
	private String golRuangAkhir;
	private String tempatLahir;
	private String tglLahir;
	private String jenisKelamin;
	private String kedudukanPnsNama;
	private String statusPegawai;
}
